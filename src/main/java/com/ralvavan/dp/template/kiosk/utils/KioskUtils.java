/*
 * Static helpers for the kiosk screens. One decides whether an issue is multi-part by checking the
 * issue's own kind first and then the kind stored by the kiosk controller. The other builds a
 * text-field background whose tint changes when the field is focused.
 */
package com.ralvavan.dp.template.kiosk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.StringUtils;
import com.postkolik.vdp.R;

public class KioskUtils
{
	/**
	 * Inspect the issue
	 * 
	 * @param issue
	 *            issue
	 * @param context
	 *            the application context
	 * @return if issue is multi-part or not
	 */
	public static boolean isMultipartIssue(Issue issue, Context context)
	{
		// Evaluated as (kind non-empty and equal) or controller lookup, so a non-empty kind other
		// than MULTI_PART still falls through to the controller, whose answer then decides.
		return !StringUtils.isNullOrEmpty(issue.getKind()) && issue.getKind().equals("MULTI_PART")
			|| KioskController.getInstance(context).getIssueKind(issue.getId()).equals("MULTI_PART");
	}

	public static Drawable createEditTextBackgroundDrawable(Context context)
	{
		int focusedColor = context.getResources().getColor(R.color.afdptek_public_login_edittext_focused_color);
		int defaultColor = context.getResources().getColor(R.color.afdptek_public_login_edittext_default_color);
		
		Drawable stateFocusedDrawable = ColorUtils.forceColorFilter(context, focusedColor, R.drawable.afdptek_login_textedit);
		Drawable stateDefaultDrawable = ColorUtils.forceColorFilter(context, defaultColor, R.drawable.afdptek_login_textedit);
		
		StateListDrawable selector = new StateListDrawable();
		// Focused is added before the empty state set because a StateListDrawable picks the first
		// matching entry, and the empty set matches every state.
		selector.addState(new int[] {android.R.attr.state_focused}, stateFocusedDrawable);
		selector.addState(new int[] {}, stateDefaultDrawable);
		
		return selector;
	}

}
