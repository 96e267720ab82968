package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DeviceUtils.DeviceType;
import com.ralvavan.utils.Pixels;
import com.postkolik.vdp.R;

public abstract class KioskBaseDialogActivity extends Activity implements OnTouchListener {
	private TextView _titleTextView;
	private LinearLayout _glassPane;
	// Interface is enable
	protected boolean interfaceEnable = true;

	/**
	 * A transparent window background lets whatever lies outside the popup content show through.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Full transparent
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView. That is why this runs before
		// buildUI, which also requests FEATURE_NO_TITLE before setting the content.
		if (DeviceUtils.getDeviceType(this) != DeviceType.TABLET) {
			// In phone activity we can have a progress circular on the actionbar
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}

		// We build the ui
		buildUI();

		// We refresh the data on the ui
		refreshUI();

		// We make spinner invisible
		setSpinnerVisibility(false);

	}

	/**
	 * The event is always reported as consumed. From API 11 on, any touch reaching the activity
	 * closes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// From API 11, a touch outside closes the popup
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			finish();
		}
		return true;
	}

	protected void buildUI() {
		// Without Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keep the keyboard hidden at start
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// We create a main Layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainLayout.setBackgroundResource(R.drawable.afdptek_popup_background_repeat);

		// We have a vertical padding of "13 DP" and a horizontal padding of "15 DP
		int verticalPadding = Pixels.convertDipsToPixels(this, 13);
		int hortizontalPadding = Pixels.convertDipsToPixels(this, 15);

		// We create glasspane layout
		_glassPane = new LinearLayout(this);
		_glassPane.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Semi-transparent light overlay: alpha 150 of 255.
		_glassPane.setBackgroundColor(Color.argb(150, 250, 250, 250));
		_glassPane.setGravity(Gravity.CENTER);
		// Consumes touches so the form below cannot be used while the spinner shows.
		_glassPane.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		_glassPane.setVisibility(View.GONE);
		ProgressBar spinner = new ProgressBar(this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		_glassPane.addView(spinner);

		// Title for the Popup
		_titleTextView = new TextView(this);
		_titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		_titleTextView.setBackgroundColor(getResources().getColor(R.color.afdptek_public_popup_title_background_color));
		_titleTextView.setTextSize(22);
		_titleTextView.setTextColor(getResources().getColor(R.color.afdptek_public_popup_title_text_color));
		_titleTextView.setPadding(hortizontalPadding, verticalPadding, hortizontalPadding, verticalPadding);
		_titleTextView.setSingleLine();
		_titleTextView.setEllipsize(TruncateAt.MARQUEE);
		// -1 repeats the marquee without limit.
		_titleTextView.setMarqueeRepeatLimit(-1);
		_titleTextView.setHorizontalFadingEdgeEnabled(true);
		_titleTextView.setHorizontallyScrolling(true);
		_titleTextView.setText(getTitle());
		// The marquee only scrolls while the view is selected.
		_titleTextView.setSelected(true);

		View seperatorView = new View(this);
		seperatorView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(this, 2)));
		seperatorView.setBackgroundColor(getResources().getColor(R.color.afdptek_public_popup_title_text_color));

		// We create the first part for the dialog content
		FrameLayout formContener = new FrameLayout(this);
		formContener.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		formContener.addView(buildContentView());
		// Added after the content, so in the FrameLayout it draws on top of the form.
		formContener.addView(_glassPane);

		mainLayout.addView(_titleTextView);
		mainLayout.addView(seperatorView);
		mainLayout.addView(formContener);

		setContentView(mainLayout);
	}

	/**
	 * Abstract method which must return the content view to display on the dialog
	 * 
	 * @return the content view
	 */
	protected abstract View buildContentView();

	/**
	 * Abstract method which must refresh the content view
	 */
	protected abstract void refreshUI();

	/**
	 * Set the content interface enable
	 * 
	 * @param enable
	 */
	protected void setInterfaceEnable(boolean enable) {
		// refreshUI runs after the flag changes, so subclasses can read interfaceEnable when
		// updating their views.
		interfaceEnable = enable;

		refreshUI();
	}

	/**
	 * Make the spinner layout visible.
	 */
	public void setSpinnerVisibility(final boolean visible) {
		// Showing requires buildUI to have run. Hiding tolerates a pane that is not yet built.
		if (visible) {
			_glassPane.removeAllViews();
			ProgressBar spinner = new ProgressBar(this);
			spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_glassPane.addView(spinner);
			_glassPane.setVisibility(View.VISIBLE);
		} else if (_glassPane != null) {
			_glassPane.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Closes the popup only while the interface is enabled. Returning false lets the event
		// continue to other handlers.
		if (interfaceEnable) {
			finish();
		}
		return false;
	}
}
