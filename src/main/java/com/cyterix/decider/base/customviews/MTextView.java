/*
 * Text view that applies a background selector and a named font from XML attributes, and can show
 * a padded inline image with an optional tap callback. Taps on that image go through a shared
 * clickable span, which briefly detaches the view's own click listener so the tap is not also
 * handled as a normal click. It then restores the listener saved by setOnClickListener. Helpers
 * toggle the strike-through and underline paint flags.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyterix.decider.base.R;

public class MTextView extends TextView {

	private IMTextViewListener tvListener;
	private OnClickListener tvClickListener;

	private Context mContext;

	public MTextView(Context context) {
		this(context, null);
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if (isInEditMode())
			return;
		// Without attributes, as from the one-argument constructor, the font helper receives null.
		String fontName = null;
		if (attrs != null) {
			final TypedArray a = mContext.getTheme().obtainStyledAttributes(
					attrs, R.styleable.MTextView, 0, 0);
			CustomViewUtils.setBackGroundSelector(this, a);
			fontName = a.getString(R.styleable.MTextView_font_name);
			a.recycle();
		}
		setFontType(fontName);
	}

	public void setFontType(String fontType) {
		FontFactory.setFont(mContext, this, fontType);
	}

	@Override
	public void setTypeface(Typeface typeface) {
		super.setTypeface(typeface);
	}

	@Override
	public void setOnClickListener(final OnClickListener l) {
		tvClickListener = l;
		setViewOnClickListener(l);
	}

	private void setViewOnClickListener(final OnClickListener l) {
		super.setOnClickListener(l);
	}

	public void strikeThru(boolean isStrikeThru) {
		if (isStrikeThru)
			setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else
			setPaintFlags(getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
	}

	public void underLine() {
		// Clears strike-through while setting underline, so the two are not shown together.
		setPaintFlags(getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)
				| Paint.UNDERLINE_TEXT_FLAG);
	}

	public void underLine(boolean flag) {
		if (flag) {
			underLine();
		} else {
			setPaintFlags(getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
		}
	}

	/**
	 * Clears the selection left by the tap, notifies the listener, and detaches the view's click
	 * listener for 100 ms before restoring the saved one.
	 */
	private ClickableSpan clickableSpan = new ClickableSpan() {

		@Override
		public void onClick(View view) {
			TextView whichTV = (TextView) view;
			Spanned spannedString = (Spanned) whichTV.getText();
			Selection.setSelection((Spannable) spannedString, 0);
			whichTV.setSelected(false);
			tvListener.onClickImageSpan();
			setViewOnClickListener(null);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					setViewOnClickListener(tvClickListener);
				}
			}, 100);
		}
	};

	public void setImageSpan(String charText, int insertAt, int drawable,
			int padding) {
		setImageSpan(charText, insertAt, drawable, padding, null);
	}

	public void setImageSpan(String charText, int insertAt, int drawable,
			int padding, IMTextViewListener listener) {
		// The span covers the single character at insertAt, so insertAt must be a valid index in
		// charText; for "x Done" with insertAt 0, the x is shown as the drawable.
		SpannableStringBuilder ssb = new SpannableStringBuilder(charText);
		ImageSpan is = new PaddingableImageSpan(mContext, drawable, padding);
		ssb.setSpan(is, insertAt, insertAt + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (listener != null) {
			tvListener = listener;
			// Link movement is needed for the clickable span to receive taps.
			setMovementMethod(LinkMovementMethod.getInstance());
			ssb.setSpan(clickableSpan, insertAt, insertAt + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(ssb);
	}

	public interface IMTextViewListener {
		public void onClickImageSpan();
	}

}
