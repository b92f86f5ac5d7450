/*
 * A text view that shows an account's code; setAuthText just sets that text and adds no formatting
 * of its own.
 */
package com.welberen.m.authenticator;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Shows an account's code.
 */
public class AuthCodeView extends AppCompatTextView {

	public AuthCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAuthText(String code) {
		setText(code);
	}
}
