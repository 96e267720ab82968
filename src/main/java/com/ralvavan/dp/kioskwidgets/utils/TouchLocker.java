package com.ralvavan.dp.kioskwidgets.utils;

/**
 * The kiosk widgets' name for the template's TouchLocker: both lock one state.
 */
public class TouchLocker
{
	private static final TouchLocker _instance = new TouchLocker();

	public static TouchLocker getInstance()
	{
		return _instance;
	}

	public boolean lock()
	{
		return com.ralvavan.dp.template.kiosk.utils.TouchLocker.getInstance().lock();
	}

	public boolean unlock()
	{
		return com.ralvavan.dp.template.kiosk.utils.TouchLocker.getInstance().unlock();
	}
}
