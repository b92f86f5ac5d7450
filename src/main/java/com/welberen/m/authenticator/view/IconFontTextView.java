/*
 * Text view that shows an icon glyph taken from a custom font. When it is inflated from XML with
 * attributes, the view sets its text from the iconText attribute and loads the typeface from the
 * asset path in iconTextFontPath. Only the attribute-taking constructor reads these values.
 */
package com.welberen.m.authenticator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.welberen.m.authenticator.R;

public class IconFontTextView extends AppCompatTextView {
	private String iconText;
	private String fontPath;
	public IconFontTextView(Context context) {
		super(context);
	}

	public IconFontTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		if (attributeSet != null) {
			TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.IconFontTextView);

			// Iterates only the attributes actually set in the layout, so either one may be
			// absent.
			for (int i = 0; i < attributes.getIndexCount(); i++) {
				int attr = attributes.getIndex(i);

				switch (attr) {
					case R.styleable.IconFontTextView_iconText: { // 图标文字
						iconText = attributes.getString(attr);

						setText(iconText);
						break;
					}
					case R.styleable.IconFontTextView_iconTextFontPath: { // 字体文件路径
						fontPath = attributes.getString(attr);

						try {
							Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
							setTypeface(typeface);
						} catch (Throwable exception) {
							Log.e("IconFont", exception.toString());
						}

						break;
					}
				}
			}

			// The TypedArray is recycled only after both attributes have been read.
			attributes.recycle();
		}
	}
}
