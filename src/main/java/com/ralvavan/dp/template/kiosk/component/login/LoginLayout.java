/*
 * Builds a kiosk account panel that shows either a login form or, once an account is linked, the
 * linked login with unlink and change-password controls. The constructor inflates the layout,
 * reads configuration strings, hides sections whose flags are not "true" or whose URLs are empty,
 * and then wires the listeners. Login, restore, unlink, cancel and remember-me actions are
 * reported to the KioskLoginAccountLayoutListener. The create-account, forgot-password and
 * change-password pages open in an embedded WebView that a ViewSwitcher slides in, and its back
 * button slides it out again. The host calls refreshUI to switch between the linked and unlinked
 * states and to enable controls by connectivity, and uses displayFormError and displayCancelButton
 * to adjust the form.
 */
package com.ralvavan.dp.template.kiosk.component.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.utils.KioskUtils;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;
import com.postkolik.vdp.R;

/**
 * The only constructor needs a listener as well as a Context, so this view cannot be inflated from
 * XML, and the lint warning about that is suppressed.
 */
@SuppressLint ("ViewConstructor")
public class LoginLayout extends LinearLayout {
	/** AfdpTek: Account not linked. **/
	private LinearLayout _loginLayout;
	// Its text is passed to onLoginFormValidated exactly as typed, with no trimming or checking,
	// together with the password.
	private EditText _loginEditText;
	private EditText _passwordEditText;
	private Button _restoreButton;
	private Button _linkButton;
	private Button _cancelButton;
	private TextView _errorTextView;
	private TextView _needHelpTextView;
	// Its starting state comes from isUserDataPersistent, and each change is forwarded to the
	// listener.
	private CheckBox _rememberMeCheckBox;
	private TextView _rememberMeLabelTextView;
	private TextView _privacyNoticeTextView;

	// The restore views are hidden as a group when restoring is unavailable or turned off in
	// configuration.
	private TextView _restoreText;
	private TextView _restoreHelpText;
	private LinearLayout _restoreLayout;

	/** AfdpTek: Account linked. **/
	private LinearLayout _linkedLayout;
	private TextView _linkedLoginTextView;
	private Button _unlinkButton;
	private TextView _changePasswordTextView;

	private LinearLayout _helpLayout;
	private TextView _helpTextView;
	private LinearLayout _createAccountLayout;
	private Button _createAccountButton;
	private TextView _passwordForgotTextView;

	// showNext brings in the WebView pane and showPrevious returns to the account panel, each time
	// with a slide animation chosen just before the switch.
	private ViewSwitcher _viewSwitcher;
	private WebView _webview;

	private KioskLoginAccountLayoutListener _kioskLoginAccountLayoutListener;

	// These URLs are static, so every instance shares them. Each construction rewrites them from
	// resources, and the click handlers read them only when a click happens.
	private static String sCreateAccountUrl;
	private static String sForgetPasswordUrl;
	private static String sChangePasswordUrl;
	private static String sSupportEmail;
	private static String sSupportEmailSubject;
	private Button _webviewBackButton;
	private ProgressBar _webviewProgressBar;

	public interface KioskLoginAccountLayoutListener {
		public void onRestoreButtonClicked();

		public void onUnlinkButtonClicked();

		/**
		 * The layout does no validation, so the listener may receive empty strings for either
		 * field.
		 */
		public void onLoginFormValidated(String email, String password);

		public void onCancelButtonClicked();

		public void onRememberMeCheckBoxValueChanged(boolean isChecked);
	}

	/** AfdpTek: Constructor. **/
	public LoginLayout(final Context context, final KioskLoginAccountLayoutListener kioskLoginListener) {
		super(context);
		// This must be assigned before buildUI runs. The remember-me listener is installed there,
		// and the later setChecked call fires it whenever the stored state differs from the
		// layout's default; a null listener at that point would skip the report.
		_kioskLoginAccountLayoutListener = kioskLoginListener;

		buildUI();
	}

	/** AfdpTek: Create layout UI. **/
	private void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with attachToRoot set to true adds the children to this LinearLayout, which
		// every following findViewById call depends on.
		inflater.inflate(R.layout.login_layout, this, true);

		sCreateAccountUrl = getResources().getString(R.string.afdptek_public_login_create_account_url);
		sForgetPasswordUrl = getResources().getString(R.string.afdptek_public_login_forgot_password_url);
		sChangePasswordUrl = getResources().getString(R.string.afdptek_public_login_change_password_url);

		sSupportEmail = getResources().getString(R.string.afdptek_public_support_email);
		sSupportEmailSubject = getResources().getString(R.string.afdptek_public_support_email_subject);

		// The sections are built before setButtonsListeners because the listeners reference fields
		// assigned in these methods and in the lookups just below.
		buildRestoreLayout();
		buildLoginLayout();
		buildLinkedLayout();
		buildCreateAccountLayout();
		buildHelpLayout();
		buildFooterLayout();

		_viewSwitcher = (ViewSwitcher) findViewById(R.id.afdptek_account_layout_viewswitcher);
		_webviewBackButton = (Button) findViewById(R.id.afdptek_account_layout_webview_back_button);
		_webview = (WebView) findViewById(R.id.afdptek_account_layout_webview);
		_webviewProgressBar = (ProgressBar) findViewById(R.id.afdptek_account_layout_webview_progressbar);

		WebViewHTML5Configuration.applyHTML5Configuration(_webview);

		// Returning true after loading the URL into the same view keeps every followed link inside
		// the embedded WebView.
		_webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar is shown when each page starts and hidden when it finishes, so
				// it stays visible only while a load is in progress.
				_webviewProgressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				_webviewProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});

		_webview.setWebChromeClient(new WebChromeClient());
		setButtonsListeners();
	}

	private void buildRestoreLayout() {
		_restoreLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_restore_layout);
		_restoreText = (TextView) findViewById(R.id.afdptek_account_layout_restore_textview);
		_restoreHelpText = (TextView) findViewById(R.id.afdptek_account_layout_restore_help_textview);
		_restoreButton = (Button) findViewById(R.id.afdptek_account_layout_restore_button);

		// Configuration flags are compared literally with "true", so any other value, such as
		// "TRUE" or an empty string, counts as off.
		if (!getContext().getString(R.string.afdptek_public_restore_help_info).contentEquals("true"))
			_restoreHelpText.setVisibility(View.GONE);

		// The restore section is hidden if the store cannot restore purchases or the flag is off.
		// Otherwise its message is formatted with the store's display name.
		if (!KioskKitController.getInstance(getContext()).canRestoreInAppTransactions()
				|| !getContext().getString(R.string.afdptek_public_login_restore_button_enable).contentEquals("true")) {
			_restoreLayout.setVisibility(View.GONE);
		} else {
			String restoreMessage = getContext().getResources().getString(R.string.afdptek_restore_purchases_and_subscriptions_related_to_your_Google_play_account,
					KioskKitController.getInstance(getContext()).getInAppStoreDisplayName());
			_restoreText.setText(restoreMessage);
		}
	}

	private void buildLoginLayout() {
		_loginLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_login_layout);
		_loginEditText = (EditText) findViewById(R.id.afdptek_account_layout_login_edit);
		_passwordEditText = (EditText) findViewById(R.id.afdptek_account_layout_pwd_edit);
		_cancelButton = (Button) findViewById(R.id.afdptek_account_layout_cancel_button);
		_linkButton = (Button) findViewById(R.id.afdptek_account_layout_link_button);
		_errorTextView = (TextView) findViewById(R.id.afdptek_account_layout_connection_error);
		_rememberMeCheckBox = (CheckBox) findViewById(R.id.afdptek_account_layout_remember_me_checkbox);
		_rememberMeLabelTextView = (TextView) findViewById(R.id.afdptek_account_layout_remember_me_label_textview);
		_passwordForgotTextView = (TextView) findViewById(R.id.afdptek_account_layout_password_forgot_textview);

		// Hide error text view
		_errorTextView.setVisibility(View.INVISIBLE);

		// With the mail-check flag off, the hint is replaced by the plain login hint; with it on,
		// the layout's own hint is kept.
		if (!getResources().getString(R.string.afdptek_public_login_check_mail).contentEquals("true"))
			_loginEditText.setHint(R.string.afdptek_login_field_login);

		if (getResources().getString(R.string.afdptek_public_login_forgot_password_url).contentEquals("")) {
			_passwordForgotTextView.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the space these views take, so the rows around them do
		// not move.
		if (!getResources().getString(R.string.afdptek_public_login_remember_me_checkbox_enable).contentEquals("true")) {
			_rememberMeCheckBox.setVisibility(View.INVISIBLE);
			_rememberMeLabelTextView.setVisibility(View.INVISIBLE);
		}

		ViewUtils.setBackgroundDrawable(_loginEditText, KioskUtils.createEditTextBackgroundDrawable(getContext()));

		_passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The form is submitted on a Search or Done IME action, or on a hardware Enter
				// key-down. An Enter key-up returns false and is not consumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String processedEmail = _loginEditText.getText().toString();
					String processedPassword = _passwordEditText.getText().toString();

					_kioskLoginAccountLayoutListener.onLoginFormValidated(processedEmail, processedPassword);
					handled = true;
				}
				return handled;
			}
		});

		_passwordEditText.setTypeface(Typeface.DEFAULT);
		// Characters are masked by the transformation method set here in code, and the typeface is
		// reset to the default beforehand.
		_passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
		ViewUtils.setBackgroundDrawable(_passwordEditText, KioskUtils.createEditTextBackgroundDrawable(getContext()));
		_rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (_kioskLoginAccountLayoutListener != null) {
					_kioskLoginAccountLayoutListener.onRememberMeCheckBoxValueChanged(isChecked);
				}
			}
		});

		_rememberMeCheckBox.setButtonDrawable(createCheckBoxDrawable());
		// The listener is already attached, so this call reports the persisted state to the
		// listener whenever it changes the box.
		_rememberMeCheckBox.setChecked(KioskKitController.getInstance(getContext()).isUserDataPersistent());
		// No LinkMovementMethod is set on this view, so the anchor is not followed directly. A tap
		// reaches the OnClickListener in setButtonsListeners, which opens the forgot-password URL
		// in the WebView.
		Spanned forgotPasswordHtmlText = Html.fromHtml(
				"<a href='" + getResources().getString(R.string.afdptek_public_login_forgot_password_url) + "'>" + getResources().getString(R.string.lose_password) + "</a>");
		_passwordForgotTextView.setText(forgotPasswordHtmlText);
	}

	private void buildLinkedLayout() {
		_linkedLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_linked_layout);
		_unlinkButton = (Button) findViewById(R.id.afdptek_account_layout_unlink_button);
		_linkedLoginTextView = (TextView) findViewById(R.id.afdptek_account_layout_linked_login);
		_changePasswordTextView = (TextView) findViewById(R.id.afdptek_account_layout_linked_change_password_textview);

		// Only the visibility depends on the URL; the link text is still set below even when the
		// view is invisible.
		if (TextUtils.isEmpty(getContext().getString(R.string.afdptek_public_login_change_password_url))) {
			_changePasswordTextView.setVisibility(View.INVISIBLE);
		}

		Spanned changePasswordHtmlText = Html.fromHtml(
				"<a href='" + getResources().getString(R.string.afdptek_public_login_change_password_url) + "'>" + getResources().getString(R.string.change_password) + "</a>");
		_changePasswordTextView.setText(changePasswordHtmlText);
	}

	private void buildCreateAccountLayout() {
		_createAccountLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_create_account_layout);
		_createAccountButton = (Button) findViewById(R.id.afdptek_account_layout_create_account_button);

		// refreshUI applies the same empty-URL test, so this section stays hidden in every state
		// when no create-account URL is configured.
		if (TextUtils.isEmpty(getResources().getString(R.string.afdptek_public_login_create_account_url))) {
			_createAccountLayout.setVisibility(View.GONE);
		}
	}

	private void buildHelpLayout() {
		_helpLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_help_layout);
		_helpTextView = (TextView) findViewById(R.id.afdptek_account_layout_help_main_text);

		// Do not display help text if not available
		String mainText = getResources().getString(R.string.afdptek_public_login_main_text);

		// An empty main text leaves whatever text the layout defines and does not apply bold.
		if (!mainText.contentEquals("")) {
			_helpTextView.setTypeface(null, Typeface.BOLD);
			_helpTextView.setText(mainText);
		}
	}

	private void buildFooterLayout() {
		_privacyNoticeTextView = (TextView) findViewById(R.id.afdptek_account_layout_privacy_notice);
		_needHelpTextView = (TextView) findViewById(R.id.afdptek_account_layout_need_help_textview);
		String legalNoticeUrl = getResources().getString(R.string.afdptek_public_login_legal_page_url);

		// Prepare the html text to display for privacy notice.
		if (legalNoticeUrl.contentEquals("") || !URLUtil.isValidUrl(legalNoticeUrl)) {
			_privacyNoticeTextView.setVisibility(View.GONE);
		} else {
			String legalNotice = "<a href=\"" + legalNoticeUrl + "\" >" + getResources().getString(R.string.privacy_notice) + "</a>";
			_privacyNoticeTextView.setText(Html.fromHtml(legalNotice));
			_privacyNoticeTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Prepare the html text to display for contact link
		if (sSupportEmail.contentEquals("")) {
			_needHelpTextView.setVisibility(GONE);
		} else {
			String needHelp = "<a href=\"mailto:" + sSupportEmail + "?subject=" + sSupportEmailSubject + "\" >" + getResources().getString(R.string.need_help) + "</a>";

			_needHelpTextView.setText(Html.fromHtml(needHelp));
			_needHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/** AfdpTek: Create state list drawable for checkbox button.. **/
	private Drawable createCheckBoxDrawable() {
		int checkboxColor = getResources().getColor(R.color.afdptek_public_login_links_color);
		// The checked image is tinted with the link color. The unchecked one is mutated so that
		// later changes to it do not affect other users of the same resource.
		Drawable stateCheckedDrawable = ColorUtils.forceColorFilter(getContext(), checkboxColor, R.drawable.afdptek_login_checkbox_checked);
		Drawable stateUncheckedDrawable = getResources().getDrawable(R.drawable.afdptek_login_checkbox_unchecked).mutate();

		StateListDrawable selector = new StateListDrawable();
		// StateListDrawable uses the first entry that matches. The empty state set matches
		// everything, so it must be added after the checked entry or the checked image would never
		// appear.
		selector.addState(new int[] { android.R.attr.state_checked }, stateCheckedDrawable);
		selector.addState(new int[] {}, stateUncheckedDrawable);

		return selector;
	}

	private void setButtonsListeners() {
		// Slides right back to the account panel; the WebView keeps its loaded page.
		_webviewBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_viewSwitcher.setInAnimation(getContext(), R.anim.push_right_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_right_out);
				_viewSwitcher.showPrevious();
			}
		});

		_restoreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_kioskLoginAccountLayoutListener != null) {
					_kioskLoginAccountLayoutListener.onRestoreButtonClicked();
				}
			}
		});
		_cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_kioskLoginAccountLayoutListener.onCancelButtonClicked();
			}
		});

		_linkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String processedEmail = _loginEditText.getText().toString();
				String processedPassword = _passwordEditText.getText().toString();

				_kioskLoginAccountLayoutListener.onLoginFormValidated(processedEmail, processedPassword);
			}
		});

		_unlinkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_kioskLoginAccountLayoutListener != null) {
					_kioskLoginAccountLayoutListener.onUnlinkButtonClicked();
				}
			}
		});

		_passwordForgotTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL is loaded before the switch, so the progress bar can already be showing
				// when the pane slides in.
				_webview.loadUrl(sForgetPasswordUrl);

				_viewSwitcher.setInAnimation(getContext(), R.anim.push_left_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_left_out);
				_viewSwitcher.showNext();
			}
		});

		_changePasswordTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null linked login becomes an empty string before it is substituted into the
				// URL.
				CharSequence linkedLogin = KioskKitController.getInstance(getContext()).getLinkedLogin();
				String processedEmail = linkedLogin != null ? Uri.encode(linkedLogin.toString()) : "";

				// Every "_mail_" is replaced by the URL-encoded linked login. For example,
				// "?login=_mail_" with login "abc" gives "?login=abc".
				_webview.loadUrl(sChangePasswordUrl.replace("_mail_", processedEmail));

				_viewSwitcher.setInAnimation(getContext(), R.anim.push_left_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_left_out);
				_viewSwitcher.showNext();
			}
		});

		_createAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the create-account page in the WebView and slides it in from the right, as
				// the other web links do.
				_webview.loadUrl(sCreateAccountUrl);

				_viewSwitcher.setInAnimation(getContext(), R.anim.push_left_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_left_out);
				_viewSwitcher.showNext();
			}
		});
	}

	/**
	 * AfdpTek: Refresh the linked login label when the connectivity status has changed.
	 * 
	 * @param online
	 *            : boolean defining if application is connected.
	 * @param isLinked
	 *            : boolean defining if the user is already logged in.
	 * @param interfaceEnabled
	 *            : boolean defining if the user interface is enabled or not.
	 */
	public void refreshUI(boolean online, boolean isLinked, boolean interfaceEnabled) {
		// When linked, only the linked layout is shown. When unlinked, the help and login layouts
		// are shown, and the create-account section returns only if its URL is configured.
		if (isLinked) {
			_linkedLoginTextView.setText(KioskKitController.getInstance(getContext()).getLinkedLogin());
			_helpLayout.setVisibility(View.GONE);
			_createAccountLayout.setVisibility(View.GONE);
			_linkedLayout.setVisibility(View.VISIBLE);
			_loginLayout.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(getResources().getString(R.string.afdptek_public_login_create_account_url))) {
				_createAccountLayout.setVisibility(View.VISIBLE);
			}

			_helpLayout.setVisibility(View.VISIBLE);
			_linkedLayout.setVisibility(View.GONE);
			_loginLayout.setVisibility(View.VISIBLE);

		}

		// Six controls are enabled only when both flags are true; for example, online=false
		// disables all six. The cancel button, the remember-me box, the text fields and the
		// WebView back button are not affected.
		_linkButton.setEnabled(interfaceEnabled && online);
		_restoreButton.setEnabled(interfaceEnabled && online);
		_createAccountButton.setEnabled(interfaceEnabled && online);
		_changePasswordTextView.setEnabled(interfaceEnabled && online);
		_passwordForgotTextView.setEnabled(interfaceEnabled && online);
		_unlinkButton.setEnabled(interfaceEnabled && online);
	}

	/** AfdpTek: Display/hide cancel button. **/
	public void displayCancelButton(final boolean displayCancelButton) {
		if (_cancelButton != null) {
			// INVISIBLE keeps the button's space, so hiding it does not shift the neighbouring
			// buttons.
			_cancelButton.setVisibility(displayCancelButton ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** AfdpTek: Display/hide form error. **/
	public void displayFormError(final boolean display, final String message) {
		// The message is set even when hiding, and INVISIBLE keeps its space, so showing an error
		// does not move the form.
		_errorTextView.setText(message);
		_errorTextView.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
	}
}
