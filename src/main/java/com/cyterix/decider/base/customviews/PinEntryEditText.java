/*
 * A compound view that lays out a row of masked, number-input EditText boxes for PIN entry and
 * reports the assembled PIN once every box holds a character. The box count comes from the
 * password_length attribute or from setPasswordLength, which rebuilds the boxes and tags each with
 * its position. A TextChangeListener on each box moves focus back on deletion, splits
 * two-character input across the current and next box, then rescans all boxes. The listeners and
 * the public reset methods share pinEntryCompleteDone, so the completion callback fires once per
 * fill and rearms when a box empties.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyterix.decider.base.R;
import com.cyterix.decider.base.utils.TypeCastUtils;

import java.util.ArrayList;

public class PinEntryEditText extends LinearLayout {

	private Context mContext;

	private ArrayList<EditText> arrPinEditView = new ArrayList<EditText>();

	private int passwordLength;

	private PinEntryListener pinEntryListener;

	private boolean pinEntryCompleteDone = false;

	public PinEntryEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		LayoutInflater.from(mContext)
				.inflate(R.layout.password_pin_entry_view, this);

		// In the layout editor, attribute reading and box creation are skipped, so the row stays
		// empty.
		if (isInEditMode())
			return;

		init(attrs);
	}

	private void init(AttributeSet attrs) {

		final TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs,
				R.styleable.PinEntryField, 0, 0);
		passwordLength = a.getInteger(
				R.styleable.PinEntryField_password_length, 5);
		a.recycle();

		setPasswordLength(passwordLength);
	}

	public void setPasswordLength(int passwordLength) {
		this.passwordLength = passwordLength;
		LinearLayout pinContent = (LinearLayout) findViewById(R.id.pinContent);
		// Old boxes and their references are removed first, so repeated calls rebuild the row
		// rather than append to it.
		pinContent.removeAllViews();
		arrPinEditView.clear();
		for (int index = 0; index < passwordLength; index++) {
			EditText pinView = (EditText) LayoutInflater.from(mContext)
					.inflate(R.layout.password_pin_entry_item_view, pinContent,
							false);
			pinContent.addView(pinView);
			// Only the last box is capped at one character. Earlier boxes can briefly hold two,
			// which afterTextChanged splits forward.
			if (index == this.passwordLength - 1)
				pinView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						1) });
			// The tag stores the box's index, which the watcher reads back to find its neighbours.
			pinView.setTag(index);
			pinView.setRawInputType(InputType.TYPE_CLASS_PHONE);
			pinView.setInputType(InputType.TYPE_CLASS_NUMBER);
			pinView.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			arrPinEditView.add(pinView);
			pinView.addTextChangedListener(new TextChangeListener(pinView));
			if (index == 0) {
				((LinearLayout.LayoutParams) pinView.getLayoutParams()).leftMargin = 0;
			}
		}
	}

	public void setPinEntryListener(PinEntryListener pinEntryListener) {
		this.pinEntryListener = pinEntryListener;
	}

	private class TextChangeListener implements TextWatcher {

		private EditText editText;

		private TextChangeListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An emptied box after the first moves focus back, rearms completion and skips the
			// scan. An emptied first box falls through, and the scan then finds it empty.
			if (editText.getText().toString().isEmpty()) {
				int currentPosition = TypeCastUtils.objToInt(editText.getTag());
				if (currentPosition > 0) {
					pinEntryCompleteDone = false;
					arrPinEditView.get(currentPosition - 1).requestFocus();
					return;
				}
			}
			String newText = editText.getText().toString();
			// Two characters appear when a digit is typed into a filled box. For example, with
			// five boxes, box 3 holding "47" keeps "4", passes "7" to box 4 and focuses box 0.
			// Each setText re-enters a watcher, so the split can cascade through later boxes.
			if (newText.length() == 2) {
				int currentPosition = TypeCastUtils.objToInt(editText.getTag());
				if (currentPosition == passwordLength - 2) {
					EditText nextView = arrPinEditView.get(currentPosition + 1);
					arrPinEditView.get(0).requestFocus();
					editText.setText(newText.substring(0, 1));
					nextView.setText(newText.substring(1));
				} else if (currentPosition < arrPinEditView.size() - 1) {
					EditText nextView = arrPinEditView.get(currentPosition + 1);
					nextView.requestFocus();
					editText.setText(newText.substring(0, 1));
					nextView.setText(newText.substring(1));
				}
			} else if (newText.length() == 1) {
				// Places the caret after the single digit.
				editText.setSelection(1);
			}
			String fullPin = "";
			boolean inputFull = true;
			// The scan stops at the first empty box and takes only the first character of each
			// box. Boxes holding "1", "2", "3", "4" and "5" give "12345".
			for (int index = 0; index < arrPinEditView.size(); index++) {
				EditText pinView = arrPinEditView.get(index);
				if (pinView.getText().length() == 0) {
					inputFull = false;
					break;
				}
				fullPin += pinView.getText().toString().substring(0, 1);
			}
			// Nested watcher calls can each reach this check, and the flag keeps the callback to
			// one per completed entry.
			if (inputFull && pinEntryListener != null && !pinEntryCompleteDone) {
				pinEntryCompleteDone = true;
				pinEntryListener.onPinEntryCompleted(fullPin);
			}
			if (!inputFull)
				pinEntryCompleteDone = false;
		}
	}

	public static interface PinEntryListener {
		public void onPinEntryCompleted(String pin);
	}

	/**
	 * Each setText fires that box's watcher. Focusing index 0 requires at least one box.
	 */
	public void clearPassword() {
		for (int index = 0; index < arrPinEditView.size(); index++)
			arrPinEditView.get(index).setText("");
		arrPinEditView.get(0).requestFocus();
		pinEntryCompleteDone = false;
	}

	/**
	 * True shows the digits in plain text, and false masks them again.
	 */
	public void hideShowPassword(boolean isShow) {
		if (isShow) {
			for (int index = 0; index < arrPinEditView.size(); index++)
				arrPinEditView.get(index).setTransformationMethod(
						HideReturnsTransformationMethod.getInstance());
		} else if (!isShow) {
			for (int index = 0; index < arrPinEditView.size(); index++)
				arrPinEditView.get(index).setTransformationMethod(
						PasswordTransformationMethod.getInstance());
		}
	}

	@Override
	public void clearFocus() {
		for (int index = 0; index < arrPinEditView.size(); index++)
			arrPinEditView.get(index).clearFocus();
	}

	public void requestFocusAt(int index) {
		arrPinEditView.get(index).requestFocus();
	}

	public EditText getTextFieldAt(int index) {
		return arrPinEditView.get(index);
	}

	public int getPinEntryItemLeftMargin() {
		return getResources().getDimensionPixelSize(
				R.dimen.pin_entry_field_text_size);
	}

	/**
	 * Unlike the watcher's scan, this joins the full text of every box and does not stop at empty
	 * ones.
	 */
	public String getFullPin() {
		String fullPin = "";
		for (int index = 0; index < arrPinEditView.size(); index++) {
			fullPin += arrPinEditView.get(index).getText().toString();
		}
		return fullPin;
	}
	
	/**
	 * The pin needs at least as many characters as there are boxes, one per box. Each setText runs
	 * the watchers, so the completion callback may fire.
	 */
	public void setPin(String pin) {
		for (int index = 0; index < arrPinEditView.size(); index++) {
			arrPinEditView.get(index).setText(Character.toString(pin.charAt(index)));
		}
	}
}
