/*
 * Tracks whether the shared kiosk controller has finished initializing and has content, and relays
 * its events to one KioskKitInitializedListener. onResume registers controller listeners and runs
 * kioskKitInitialized, which sets a provisional ready flag from the cached titles or issues and
 * hands the kiosk controller a callback that ends in setInitialized. setInitialized calls
 * initConnection, which either starts a connection or re-checks content and reports a
 * missing-content error, then forwards the result. onPause unregisters the listeners.
 * KioskKitController.UPDATED_ONLY_TITLES decides throughout whether titles or issues count as
 * content.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.List;

public class KioskKitInitializedController extends KioskController
{
	protected static KioskKitInitializedController _instance;
	protected KioskKitControllerListener _kioskKitControllerListener = null;
	protected KioskKitTitlesListener _kioskKitTitlesListener = null;
	protected KioskKitInitializedListener _kioskKitInitializedListener;
	protected boolean _isInitialized;
	protected boolean _isReady;
	
	
	/**
	 * Returns the shared instance, building a new one only when none exists or the existing one
	 * has a null context; otherwise the passed context is ignored and the first one is kept.
	 */
	public static KioskKitInitializedController getInstance(Context c)
	{
		if(_instance == null || !_instance.hasContext())
		{
			_instance = new KioskKitInitializedController(c);
		}
		
		return _instance;
	}
	
	protected KioskKitInitializedController(Context context) 
	{
		super(context);
	}

	@Override
	public void onStart()
	{
		
	}

	@Override
	public void onResume()
	{
		initKioskKitListeners();
		kioskKitInitialized();
	}

	@Override
	public void onPause()
	{
		removeKioskKitListeners();
	}

	@Override
	public void onStop()
	{
		
	}
	
	/**
	 * _isReady here reflects only what is already cached: in titles mode, 3 cached titles give
	 * true and an empty list gives false. _isInitialized stays false until the callback reaches
	 * setInitialized.
	 */
	public void kioskKitInitialized()
	{
		_isInitialized = false;
		
		if(KioskKitController.UPDATED_ONLY_TITLES)
		{
			List<Title> titles = _kkController.getTitles();
			
			if(titles.size() != 0)
			{
				_isReady = true;
			}
			else
			{
				_isReady = false;	
			}
		}
		else
		{
			List<Issue> issues = _kkController.getAllIssues();
			
			if(issues.size() != 0)
			{
				_isReady = true;
			}
			else
			{
				_isReady = false;
			}
		}

		// onResume has already registered these, but the same listener instances are passed again
		// because they are created only once.
		initKioskKitListeners();
		
		_kkController.isInitialized(new OnKioskKitInitializedListener()
		{
			@Override
			public void onKioskKitInitialized(boolean isInitialized)
			{
				setInitialized(isInitialized);
			}
		});
	}
	
	/**
	 * Listener objects are built lazily on first call and kept in fields, so
	 * removeKioskKitListeners can later remove exactly the instances that were added.
	 */
	public void initKioskKitListeners()
	{
		if(_kioskKitControllerListener == null)
		{
			_kioskKitControllerListener = new KioskKitControllerListener()
			{
				@Override
				public void onLoginCompleted(KioskKitController instance) {}
				@Override
				public void onLoginFailed(KioskKitController instance, ConnectionError error) 
				{
					performErrorKioskKitHappened(error);
				}
				@Override
				public void onIssueListUpdated(KioskKitController kioskKitController) 
				{
					performUpdateSucceed();
				}
				@Override
				public void onIssueContentUpdated(KioskKitController instance, Issue issue) {}
				@Override
				public void onError(KioskKitController instance, ConnectionError error)
				{
					// A user cancellation arrives as an error but is not forwarded to the
					// listener.
					if(error.getType() != ConnectionErrorType.UserCancelNoError)
					{
						performErrorKioskKitHappened(error);
					}
				}
				@Override
				public void canRemoveDataForIssue(List<Issue> issues) {}
			};
		}
		_kkController.addKioskKitControllerListener(_kioskKitControllerListener);
		
		// The titles listener exists only in titles mode; removeKioskKitListeners checks the same
		// flag so add and remove stay paired.
		if(KioskKitController.UPDATED_ONLY_TITLES)
		{
			if(_kioskKitTitlesListener == null)
			{
				_kioskKitTitlesListener = new KioskKitTitlesListener()
				{
					@Override
					public void onTitlesUpdated(KioskKitController instance)
					{
						performUpdateSucceed();                		
					}
				};
			}
			_kkController.addKioskKitTitlesListener(_kioskKitTitlesListener);			
		}
	}
	
	public void removeKioskKitListeners()
	{
		_kkController.removeKioskKitControllerListener(_kioskKitControllerListener);
		
		if(KioskKitController.UPDATED_ONLY_TITLES)
		{
			_kkController.removeKioskKitTitlesListener(_kioskKitTitlesListener);			
		}
	}
	
	public boolean isReady()
	{
		return _isReady;
	}
	
	public void setKioskKitInitializedListener(KioskKitInitializedListener listener)
	{
		_kioskKitInitializedListener = listener;
	}
	
	/**
	 * _isInitialized becomes true whatever value is reported; that value only goes to the
	 * listener, after initConnection has run.
	 */
	protected void setInitialized(boolean isInitialized)
	{
		initConnection();
		_isInitialized = true;
		
		if(_kioskKitInitializedListener != null)
		{
			_kioskKitInitializedListener.onKioskKitInitialized(isInitialized);
		}

	}
	
	/**
	 * When the controller is not connected this only starts a connection and skips the content
	 * check; otherwise it refreshes _isReady and reports NoIssuesError or NoTitlesError when the
	 * relevant list is empty.
	 */
	public void initConnection()
	{
		if (_kkController != null && !_kkController.isConnected())
		{
			_kkController.connect();
		}
		else
		{
			if(!KioskKitController.UPDATED_ONLY_TITLES) 
			{
				List<Issue> issues = _kkController.getAllIssues();
				if (issues.size() == 0) 
				{
					_isReady = false;
					performErrorKioskKitHappened(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoIssuesError));
				} 
				else
				{
					_isReady = true;
				}
			}
			else
			{
				List<Title> titles = _kkController.getTitles();
				if (titles.size() == 0)
				{
					_isReady = false;
					performErrorKioskKitHappened(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoTitlesError));
				} 
				else
				{
					_isReady = true;
				}				
			}
		}
	}
	
	/**
	 * Errors are dropped when no listener has been set.
	 */
	private void performErrorKioskKitHappened(ConnectionError error)
	{
		if(_kioskKitInitializedListener != null)
		{
			_kioskKitInitializedListener.onErrorKioskKitInitializedHappened(error);
		}
	}
	
	protected void performUpdateSucceed()
	{
		if(_kioskKitInitializedListener != null)
		{
			_kioskKitInitializedListener.onUpdateSucceed();
		}
	}
}
