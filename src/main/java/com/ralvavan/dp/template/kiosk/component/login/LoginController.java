package com.ralvavan.dp.template.kiosk.component.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;
import com.postkolik.vdp.R;

import java.util.Map;

/**
 * This class define a login controller for kiosk. It acts as a bridge between {@link LoginLayout} and the
 * {@link KioskKitController}.
 * 
 */
public class LoginController implements IComponentController, KioskKitConnectionListener, LoginLayout.KioskLoginAccountLayoutListener {
	
	private Context _context;
	private KioskKitController _kkControl;
	private LoginLayout _loginLayout;
	/**
	 * The listener is used without a null check everywhere except onCancelButtonClicked, so a null
	 * listener fails on the first login, restore or error path.
	 */
	private KioskLoginControllerListener _kioskLoginControllerListener;
	
	/** Email entered by the user. */
	public static String sProcessedEmail;
	
	/** Password entered by the user. */
	public static String sProcessedPassword;
	
	/**
	 * Instantiates a new login controller.
	 *
	 * @param c the {@link Context}.
	 * @param iDisplayCancelButton if left button needs to be displayed
	 * @param kioskLoginControllerListener the {@link KioskLoginControllerListener}.
	 */
	public LoginController(Context c, boolean iDisplayCancelButton, KioskLoginControllerListener kioskLoginControllerListener){
		
		this._context = c;
		this._kioskLoginControllerListener = kioskLoginControllerListener;
		
		this._kkControl = KioskKitController.getInstance(_context);
		this._loginLayout = new LoginLayout(_context, this);
        _loginLayout.displayCancelButton(iDisplayCancelButton); 
	}
	
	/**
	 * Gets the view of the login controller.
	 *
	 * @return the view
	 */
	public View getLoginLayoutView(){
		return _loginLayout;
	}
	
	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.IComponentController#onStart()
	 */
	@Override
	public void onStart(){}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.IComponentController#onResume()
	 */
	@Override
	public void onResume(){
		_kkControl.addKioskKitConnectionListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.IComponentController#onPause()
	 */
	@Override
	public void onPause(){
		_kkControl.removeKioskKitConnectionListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.login.LoginLayout.KioskLoginAccountLayoutListener#onLoginFormValidated(java.lang.String, java.lang.String)
	 */
	@Override
	public void onLoginFormValidated(String iStrEmail, String iStrPassword) {
		// The values are stored before validation, so they are overwritten even when the form is
		// rejected.
		sProcessedEmail = iStrEmail;
		sProcessedPassword = iStrPassword;
		
		if (StringUtils.isNullOrEmpty(iStrEmail)){
			_loginLayout.displayFormError(true, _context.getString(R.string.afdptek_login_email_missing));
		}else if (StringUtils.isNullOrEmpty(iStrPassword)){
			_loginLayout.displayFormError(true, _context.getString(R.string.afdptek_login_email_missing));
		}else{
			_loginLayout.displayFormError(false, "");
			
			boolean isInternetAvailable = Internet.checkInternetConnection(_context);
			// The UI is locked once the lookup starts. It is unlocked by onAccountFounded on
			// failure, by displayErrorPopup, or by onAccountLinked once linking succeeds.
			if (isInternetAvailable){
				_kkControl.lookUpUserAccount(iStrEmail);
				_kioskLoginControllerListener.onLockUserInterface(true);
			}else{
				ConnectionError error = ConnectionErrorFactory.getInstance(_context)
						.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
				displayErrorPopup(error);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.login.LoginLayout.KioskLoginAccountLayoutListener#onUnlinkButtonClicked()
	 */
	@Override
	public void onUnlinkButtonClicked() {
		_kkControl.unlinkDeviceWithUser();
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.login.LoginLayout.KioskLoginAccountLayoutListener#onRestoreButtonClicked()
	 */
	@Override
	public void onRestoreButtonClicked() {
		_kioskLoginControllerListener.onLockUserInterface(true);
		// The context must be an Activity here, or this cast throws ClassCastException. The UI
		// stays locked until the restore reports it has finished.
		RestoreManager.getInstance(_context).startRestore((Activity)_context, new RestoreManager.RestoreListener() {
			@Override
			public void onRestoreFinished() {
				_kioskLoginControllerListener.onLockUserInterface(false);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.login.LoginLayout.KioskLoginAccountLayoutListener#onRememberMeCheckBoxValueChanged(boolean)
	 */
	@Override
	public void onRememberMeCheckBoxValueChanged(boolean iIsChecked) {
		_kkControl.setIsUserDataPersistent(iIsChecked);			
	}
	
	/* (non-Javadoc)
	 * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener#onAccountFounded(com.ralvavan.dp.kioskkit.KioskKitController, boolean)
	 */
	@Override
	public void onAccountFounded(KioskKitController controller, boolean isSuccess) {
		// On success the UI stays locked through linking, and onAccountLinked or displayErrorPopup
		// unlocks it. On failure it is unlocked before any dialog appears.
		if (isSuccess){
			_kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
		}else{
			_kioskLoginControllerListener.onLockUserInterface(false);
			// The resource string enables account creation only when it is exactly "true". Any
			// other value just reports that the account does not exist.
			if (_context.getResources().getString(R.string.afdptek_public_login_allow_account_creation).contentEquals("true")){
				DialogUtils.showSimpleQuestionDial(_context, R.drawable.afdptek_ic_dialog_account, 
						_context.getResources().getString(R.string.new_account),
						_context.getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
						_context.getResources().getString(R.string.yes),
						_context.getResources().getString(R.string.no),
						new DialogUtils.SimpleQuestionListener() {
					
							@Override
							public void dialogResponse(boolean isPositif, Object tag) {
								if (isPositif){
									
									// A check-mail resource set to "true" asks for a personalized
									// account creation.
									boolean personnalized = _context.getResources().getString(R.string.afdptek_public_login_check_mail).contentEquals("true");
									_kkControl.createUserAccount(sProcessedEmail, sProcessedPassword, personnalized);
								}else{
									_kioskLoginControllerListener.onLockUserInterface(false);
								}
							}
							
							@Override
							public void dialogCancelled(Object tag) {
								_kioskLoginControllerListener.onLockUserInterface(false);
							}
						});
			} else {
				DialogUtils.showSimpleDialog(_context,
						R.drawable.afdptek_ic_dialog_account, 
						_context.getResources().getString(R.string.error),
						_context.getResources().getString(R.string.this_account_doest_not_exists), null);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener#onAccountCreated(com.ralvavan.dp.kioskkit.KioskKitController, com.ralvavan.dp.connection.error.ConnectionError)
	 */
	@Override
	public void onAccountCreated(KioskKitController controller, ConnectionError error) {
		// Any type other than NoError shows the error and unlocks the UI. NoError continues with
		// linking, using the stored credentials.
		if (error.getType() != ConnectionError.ConnectionErrorType.NoError){
			displayErrorPopup(error);
		}else{
			_kkControl.linkDeviceWithUser(sProcessedEmail, sProcessedPassword);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener#onForgottenParswordRequestSent(com.ralvavan.dp.kioskkit.KioskKitController, com.ralvavan.dp.connection.error.ConnectionError)
	 */
	@Override
	public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
		
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener#onAdvantageNumberTested(com.ralvavan.dp.kioskkit.KioskKitController, com.ralvavan.dp.connection.error.ConnectionError)
	 */
	@Override
	public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {		
	
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.template.kiosk.component.login.LoginLayout.KioskLoginAccountLayoutListener#onCancelButtonClicked()
	 */
	@Override
	public void onCancelButtonClicked() {
		if (_kioskLoginControllerListener != null)
			_kioskLoginControllerListener.onDismissCalled();
	}
	
	/* (non-Javadoc)
	 * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener#onInformationsGot(com.ralvavan.dp.kioskkit.KioskKitController, com.ralvavan.dp.connection.error.ConnectionError, java.util.Map)
	 */
	@Override
	public void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> iMap) {		
	
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener#onAccountLinked(com.ralvavan.dp.kioskkit.KioskKitController, java.lang.String, com.ralvavan.dp.connection.error.ConnectionError)
	 */
	@Override
	public void onAccountLinked(KioskKitController controller, String linkedLogin,ConnectionError error) {
		
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError){
			
			_kioskLoginControllerListener.onLockUserInterface(false);
			// The login comes from KioskKitController's linked login, not the typed email. The
			// email only fills the "%@" placeholder of the message.
			KioskController.getInstance(_context).performUserLogin(KioskKitController.getInstance(_context).getLinkedLogin());
			DialogUtils.showSimpleDialog(_context,
					R.drawable.afdptek_ic_dialog_account, 
					_context.getResources().getString(R.string.account),
					_context.getResources().getString(R.string.this_device_is_now_linked_to_this_account___a__).replace("%@", sProcessedEmail),
					new Runnable() {
						@Override
						public void run() {
							_kioskLoginControllerListener.onLoginSuccessful();
						}
					});
		}else{
			displayErrorPopup(error);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener#onAccountUnlinked(com.ralvavan.dp.kioskkit.KioskKitController, com.ralvavan.dp.connection.error.ConnectionError)
	 */
	@Override
	public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
		
		// When unlinking fails, the error is shown and the user interface is unlocked.
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError){
			
			_kioskLoginControllerListener.onLockUserInterface(false);
			KioskController.getInstance(_context).performUserLogout();
			DialogUtils.showSimpleDialog(_context,
					R.drawable.afdptek_ic_dialog_account, 
					_context.getResources().getString(R.string.account),
					_context.getResources().getString(R.string.this_device_has_been_unlinked_from_this_account),
					new Runnable() {
						@Override
						public void run() {
							_kioskLoginControllerListener.onUnlinkSuccessful();
						}
					});
		}else{
			displayErrorPopup(error);
		}
	}
	
	/**
	 * Unlocks the user interface and displays an error popup to the user.
	 * 
	 * @param error the {@link ConnectionError} triggered. 
	 */
	private void displayErrorPopup(ConnectionError error){
		_kioskLoginControllerListener.onLockUserInterface(false);
		// A null or empty error message falls back to the generic login error text.
		String message = _context.getString(R.string.afdptek_login_error_generic);
		if (error.getMessage() != null && !error.getMessage().contentEquals(""))
			message = error.getMessage();
		
		DialogUtils.showSimpleDialog(_context, android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.error), message, null);
	}
	
	/**
	 * Evaluates current state of kiosk and refresh login layout to display corresponding menu. 
	 *
	 * @param iInterfaceEnable tells if interface must be enabled or not
	 */
	public void refreshUI(boolean iInterfaceEnable){
		boolean isInternetAvailable = Internet.checkInternetConnection(_context);
		boolean isLinked = _kkControl.isLinked();
		_loginLayout.refreshUI(isInternetAvailable, isLinked, iInterfaceEnable);
	}

	/**
	 * This interface is to be able to handle cancel button clicked to cancel the 
	 * current login view and back to the previous shown view.
	 */
	public interface KioskLoginControllerListener{
		/**
		 * When cancel button gets click.
		 */
		void onDismissCalled();
		
		/**
		 * Lock the UI when dialog shows a waiting popup.
		 * @param lock whether the user interface must be locked
		 */
		void onLockUserInterface(boolean lock);
		
		/**
		 * When login was successful.
		 */
		void onLoginSuccessful();
		
		/**
		 * When unlink was successful.
		 */
		void onUnlinkSuccessful();
	}
}
