package com.welberen.m.authenticator.ripple;

import android.content.res.Resources;
import android.view.View;

public class LollipopDrawablesCompat {

	/**
	 * Sets the drawable, such as a ripple, as the view's background.
	 */
	public static void setBackground(View view, int drawableId, Resources.Theme theme) {
		// getDrawable with a theme needs API 21, so themed attributes in the drawable resolve.
		view.setBackground(view.getResources().getDrawable(drawableId, theme));
	}
}
