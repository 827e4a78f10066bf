/*
 * Text input that, when inflated from XML, reads the shared MTextView styleable attributes to
 * apply a background selector and a named font through helper classes, then fixes its IME options
 * and sets a sentence-capitalised text input type.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cyterix.decider.base.R;

public class MEditText extends EditText {

	private Context mContext;

	public MEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		final TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MTextView, 0, 0);
		CustomViewUtils.setBackGroundSelector(this, a);
		String fontName = a.getString(R.styleable.MTextView_font_name);
		// Font loading is skipped in the layout editor preview, but the background selector is
		// still applied.
		if (!isInEditMode())
			setFontType(fontName);
		a.recycle();
		// EditorInfo.IME_FLAG_NO_EXTRACT_UI
		setImeOptions(268435456);
		setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	}

	public void setSimpleInputType() {
		setInputType(524288);
	}

	public void setFontType(String fontType) {
		FontFactory.setFont(mContext, this, fontType);
	}

	private void setTypeFace() {
	}

}
