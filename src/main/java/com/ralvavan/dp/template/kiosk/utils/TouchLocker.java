package com.ralvavan.dp.template.kiosk.utils;

/**
 * Enables or disables touches and notifies a listener when the lock state changes.
 */
public class TouchLocker
{
	private static final String TAG = "TouchLocker";
	private static final boolean DEBUG = false;
	
	private boolean isLocked = false;
	
	/**
	 * Singleton instance.
	 */
	private static TouchLocker _instance;
	
	/**
	 * Listener on lock state changed
	 */
	private TouchLockListener _touchLockListener;
	
	public static TouchLocker getInstance()
	{
		if (_instance == null)
			_instance = new TouchLocker();
		
		return _instance;
	}
	
	/**
	 * Private constructor. This class may be access only by getInstance method
	 */
	private TouchLocker()
	{
	}
	
	/**
	 * Disable touch event.
	 * @return if lock state did change
	 */
	public boolean lock()
	{
		boolean res = false;
		
		if (isLocked == false)
		{
			res = true;
			
			if (_touchLockListener != null)
				_touchLockListener.onTouchLockStateChanged(true);
		}
		// Set after the callback, so the listener still sees the old value from isLocked() while
		// it runs.
		isLocked = true;
		
		return res;
	}
	
	/**
	 * Enable touch event.
	 * @return if lock state did change
	 */
	public boolean unlock()
	{
		boolean res = false;
		
		if (isLocked == true)
		{
			res = true;
			
			if (_touchLockListener != null)
				_touchLockListener.onTouchLockStateChanged(false);
		}
		isLocked = false;
		
		return res;
	}
	
	/**
	 * Lock is active ?
	 * @return is the touch is locked
	 */
	public boolean isLocked()
	{
		return isLocked;
	}
	
	/**
	 * Reset the lock state, notifying the listener if touches were locked.
	 */
	public void resetLockCount()
	{
		// Notifies only if touches were locked. Unlike unlock, it returns nothing.
		if (isLocked && _touchLockListener != null)
			_touchLockListener.onTouchLockStateChanged(false);
		
		isLocked = false;
	}
	
	public void setListener(TouchLockListener _listener)
	{
		this._touchLockListener = _listener;
	}

	public TouchLockListener getListener()
	{
		return _touchLockListener;
	}

	/**
	 * Interface which will listen to the touch lock state changed 
	 */
	public interface TouchLockListener
	{
		/**
		 * Touches are disabled/enabled
		 */
		public void onTouchLockStateChanged(boolean isLocked);
	}
}
