/*
 * Base class for kiosk screen controllers: holds the Context, the KioskKitController obtained from
 * it, and an optional dialog listener, while the ActivityLifecycleListener callbacks are left to
 * subclasses.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.DialogUtils;

public abstract class KioskController implements ActivityLifecycleListener
{

	protected Context _context;
	protected KioskKitController _kkController;
	protected KioskDialogListener _kioskDialogListener;
	
	protected KioskController(Context context)
	{
		_context = context;
		_kkController = KioskKitController.getInstance(context);
	}
	
	/**
	 * Subclass singletons use this to decide whether their cached instance must be rebuilt.
	 */
	protected boolean hasContext()
	{
		return _context != null;
	}

	public void setKioskDialogListener(KioskDialogListener kioskDialogListener)
	{
		_kioskDialogListener = kioskDialogListener;
	}

	/**
	 * Dialog requests are silently ignored when no KioskDialogListener has been set.
	 */
	public void performShowInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener)
	{
		if (_kioskDialogListener != null)
		{
			_kioskDialogListener.showInfoDialog(resourceIconID, title, content, dialogListener);
		}
	}
}
