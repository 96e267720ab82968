/*
 * Full-screen login form shown before the main tabs, and shown again by KioskBaseActivity after an
 * unlink when the configured behaviour is "forced". buildUI inflates the layout and wires its
 * views. Then an AccountController is created and initialized with this activity as both its
 * account and dialog listener. The controller supplies an AccountActionListener through
 * addAccountActionListener, which validForm uses to submit credentials, and its result comes back
 * in onAccountLinked. Success finishes this screen and opens KioskMainTabActivity. Failures unlock
 * the form and show an error dialog.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.template.kiosk.utils.KioskUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;
import com.ralvavan.utils.ViewUtils;
import com.postkolik.vdp.R;

public class KioskForcedLoginActivity extends Activity implements AccountControllerListener, KioskDialogListener {

	public final static int REQUEST_LOGIN = 67;

	/**
	 * Compared with the afdptek_public_login_popup_behaviour string resource, here and in
	 * KioskBaseActivity.performAccountUnlinked, to choose how login is presented.
	 */
	public static String POPUP_BEHAVIOUR_FORCED = "forced";
	public static String POPUP_BEHAVIOUR_DEFAULT = "default";
	public static String POPUP_BEHAVIOUR_SUGGESTED = "suggested";

	private View _root;

	private EditText _loginEditText;
	private EditText _passwordEditText;
	private TextView _createAccountTextView;
	private TextView _lostPasswordTextView;
	private Button _loginButton;
	private Button _skipButton;
	private ViewSwitcher _spinnerViewSwitcher;

	private AccountController _accountController;

	/**
	 * validForm calls this without a null check, so the controller must have supplied it through
	 * addAccountActionListener before the login button is pressed.
	 */
	private AccountActionListener _actionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildUI();

		// Created after buildUI, so every view the callbacks touch already exists.
		_accountController = new AccountController(this);
		_accountController.initialize(this, this);
	}

	private void buildUI() {
		_root = LayoutInflater.from(this).inflate(R.layout.splashscreen_layout, null, false);

		linkViewsToIds();

		// For example, a landscape device whose smallest width is 600dp loses the logo, leaving
		// room for the form; at 720dp or more the logo stays.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && DeviceUtils.getSmallestScreenWithDP(this) < 720) {
			_root.findViewById(R.id.splashscreen_layout_logo_imageview).setVisibility(View.GONE);
		}

		setContentView(_root);
	}

	private void linkViewsToIds() {
		//
		// Login linearlayout
		//
		View loginLayout = _root.findViewById(R.id.splashscreen_layout_login_linearlayout);

		boolean isLoginForced = POPUP_BEHAVIOUR_FORCED.contentEquals(getResources().getString(R.string.afdptek_public_login_popup_behaviour));
		boolean isLoginSuggested = POPUP_BEHAVIOUR_SUGGESTED.contentEquals(getString(R.string.afdptek_public_login_popup_behaviour));
		// For the "default" behaviour the login block keeps the visibility set in the layout file.
		if (isLoginForced || isLoginSuggested) {
			loginLayout.setVisibility(View.VISIBLE);
		}

		// Login EditText
		_loginEditText = (EditText) _root.findViewById(R.id.splashscreen_layout_login_edittext);
		ViewUtils.setBackgroundDrawable(_loginEditText, KioskUtils.createEditTextBackgroundDrawable(this));

		// Password EditText
		_passwordEditText = (EditText) _root.findViewById(R.id.splashscreen_layout_password_edittext);
		ViewUtils.setBackgroundDrawable(_passwordEditText, KioskUtils.createEditTextBackgroundDrawable(this));
		_passwordEditText.setTypeface(Typeface.DEFAULT);
		// The typeface is set before the masking because an input type change can switch password
		// fields to a monospace font; the transformation hides the typed characters.
		_passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

		// Login button
		_loginButton = (Button) _root.findViewById(R.id.splashscreen_layout_login_button);
		_loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validForm();
			}
		});

		// Skip button
		_skipButton = (Button) _root.findViewById(R.id.splashscreen_layout_skip_button);
		_skipButton.setVisibility(isLoginSuggested ? View.VISIBLE : View.GONE);
		_skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startMainActivity();
			}
		});

		// Spinner ViewSwitcher
		_spinnerViewSwitcher = (ViewSwitcher) _root.findViewById(R.id.splashscreen_layout_spinnerlayout_viewswitcher);
		// Child 1 is the idle state and child 0 the spinner, matching the indexes lockInterface
		// uses.
		_spinnerViewSwitcher.setDisplayedChild(1);

		//
		// Create account textview
		//
		_createAccountTextView = (TextView) _root.findViewById(R.id.splashscreen_layout_createaccount_textview);
		_createAccountTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchWebLink(getString(R.string.afdptek_public_login_create_account_url));
			}
		});
		// An empty URL resource hides the link, so no click can open a blank address.
		if (TextUtils.isEmpty(getString(R.string.afdptek_public_login_create_account_url))) {
			_createAccountTextView.setVisibility(View.GONE);
		}

		//
		// Lost password textview
		//
		_lostPasswordTextView = (TextView) _root.findViewById(R.id.splashscreen_layout_lostpassword_textview);
		_lostPasswordTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchWebLink(getString(R.string.afdptek_public_login_forgot_password_url));
			}
		});
		if (TextUtils.isEmpty(getString(R.string.afdptek_public_login_forgot_password_url))) {
			_lostPasswordTextView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		_accountController.onStart();
		super.onStart();
	}

	@Override
	protected void onResume() {
		_accountController.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		_accountController.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		_accountController.onStop();
		super.onStop();
	}

	private void validForm() {
		String login = _loginEditText.getText().toString();
		String password = _passwordEditText.getText().toString();

		// Checks run in order, so with both fields empty only the InvalidLoginError is reported.
		if (TextUtils.isEmpty(login)) {
			onErrorHappened(ConnectionErrorFactory.getInstance(this).getError(ConnectionErrorType.InvalidLoginError));
		} else if (TextUtils.isEmpty(password)) {
			onErrorHappened(ConnectionErrorFactory.getInstance(this).getError(ConnectionErrorType.InvalidPasswordError));
		} else {
			// The form is locked before the request, and it stays locked until onErrorHappened or
			// a successful link that leaves the screen.
			lockInterface(true);
			_actionListener.onLinkAccount(password, login, false);
		}
	}

	private void launchWebLink(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private void startMainActivity() {
		Intent i = new Intent(this, KioskMainTabActivity.class);
		// Finishing before the start keeps the login screen out of the back stack, so Back from
		// the main tabs does not return here.
		finish();
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void lockInterface(boolean isLocked) {
		// Inform the spinner switcher
		_spinnerViewSwitcher.setDisplayedChild(isLocked ? 0 : 1);

		// Change EditText focusable
		_loginEditText.setFocusable(!isLocked);
		_passwordEditText.setFocusable(!isLocked);

		// Change EditText focusable in touch mode
		_loginEditText.setFocusableInTouchMode(!isLocked);
		_passwordEditText.setFocusableInTouchMode(!isLocked);

		// Disable button
		_loginButton.setEnabled(!isLocked);
	}

	private void onErrorHappened(ConnectionError error) {
		// Unlocking first lets the user correct the fields, and the isFinishing check avoids
		// showing a dialog on a closing activity.
		lockInterface(false);
		if (!this.isFinishing()) {
			DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getResources().getString(R.string.afdpreaderengine_dialog_title_error),
					error.getMessage(), null);
		}
	}

	// ---
	// AccountControllerListener implementation
	// ---
	@Override
	public void addAccountActionListener(AccountActionListener accountActionListener) {
		_actionListener = accountActionListener;
	}

	@Override
	public void onAccountLinked(String userEmail, ConnectionError result) {
		// Only NoError counts as success; any other type goes through onErrorHappened.
		if (result.getType() == ConnectionErrorType.NoError) {
			startMainActivity();
		} else {
			onErrorHappened(result);
		}
	}

	@Override
	public void onAccountUnlinked(ConnectionError result) {
		// A successful unlink needs nothing here because the form stays on screen.
		if (result.getType() != ConnectionErrorType.NoError) {
			onErrorHappened(result);
		}
	}

	// ---
	// KioskDialogListener implementation
	// ---
	@Override
	public void showInfoDialog(int resourceIconID, String title, String content, SimpleQuestionListener dialogListener) {
		if (!this.isFinishing()) {
			// Shows a yes/no question with the alert icon and sends the answer to dialogListener.
			DialogUtils.showSimpleQuestionDial(this, android.R.drawable.ic_dialog_alert, title, content, getString(R.string.yes), getString(R.string.no),
					dialogListener);
		}
	}
}
