/*
 * Single-character input field that steers soft-keyboard composing text and delete requests so the
 * field only ever gains the newest typed character, and moves focus between sibling fields found
 * by numeric tag. Each constructor registers the view as its own focus, text and touch listener
 * and records the input type. setParentView must run before navigation works; it resolves the
 * neighbouring fields. The custom input connection keeps a history of composing strings that
 * commitText and onSelectionChanged read and reset. afterTextChanged moves focus forward when one
 * character is present and back when the field empties.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import com.cyterix.decider.base.utils.HardWareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-character input field that intercepts composing text and backspace
 * from the soft keyboard and moves focus between sibling fields found by
 * numeric tag.
 */
public class CustomEditText extends AppCompatEditText implements
		View.OnFocusChangeListener, TextWatcher, View.OnTouchListener {

	/**
	 * Container searched by setParentView for the neighbouring fields.
	 */
	private ViewGroup parent;

	private String LOG = this.getClass().getName();

	/**
	 * Input type reported to the keyboard; captured in each constructor and refreshed by
	 * setInputType.
	 */
	private int	_inputType				= 0;

	/**
	 * setImeOptions keeps the no-extract-UI flag set whatever options are passed in.
	 */
	private int	_imeOptions				= EditorInfo.IME_ACTION_NEXT
			| EditorInfo.IME_FLAG_NO_EXTRACT_UI;

	/**
	 * History of composing strings; commitText uses its size to decide how much text before the
	 * cursor to replace. It is cleared on commit, focus loss, cursor jumps and key events.
	 */
	private List<String> _lastComposingTextsList	= new ArrayList<String>();

	private BaseInputConnection	_inputConnection	= null;

	/**
	 * Compared with each new composing string: a shorter one is treated as a backspace, a longer
	 * one as a new character.
	 */
	private String				_lastComposingText	= "";

	/**
	 * Cleared by commitCorrection so the next commitText is swallowed instead of inserted.
	 */
	private boolean				_commitText			= true;

	/**
	 * Cursor position expected after the last composing edit; onSelectionChanged compares it with
	 * the real selection.
	 */
	private int					_lastCursorPosition	= 0;

	/**
	 * onSelectionChanged does nothing while this is false.
	 */
	private boolean				_isComposing		= false;

	/**
	 * True when the last composing update shrank the text.
	 */
	private boolean				_characterRemoved	= false;

	/**
	 * Set once any composing text arrives; sendKeyEvent passes keys through while it is false.
	 */
	private boolean				_isTextComposable	= false;

	public CustomEditText(Context context) {
		super(context);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
		setOnTouchListener(this);
		_inputType = getInputType(); // Store original input type
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
		setOnTouchListener(this);
		_inputType = getInputType(); // Store original input type
	}

	public CustomEditText(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
		setOnTouchListener(this);
		_inputType = getInputType(); // Store original input type
	}

	private EditText nextEdit;
	private EditText prevEdit;

	/**
	 * The tag must be a String holding an integer. With tag "3" the fields tagged "4" and "2"
	 * become next and previous. A missing tag leaves that neighbour null, so the first field has
	 * no previous field and the last has no next.
	 */
	public void setParentView(ViewGroup parent) {
		this.parent = parent;
		int current = Integer.valueOf((String) this.getTag());
		this.nextEdit = (EditText) this.parent.findViewWithTag(String.valueOf(current + 1));
		this.prevEdit = (EditText) this.parent.findViewWithTag(String.valueOf(current - 1));
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		_inputConnection = new BaseInputConnection(this, false) {

			@Override
			public boolean deleteSurroundingText(int beforeLength,
					int afterLength) {
				// The delete is handled here first: either one character is removed through a
				// synthetic key event, or focus jumps to the previous field. The default deletion
				// still runs afterwards.
				handleEditTextDeleteEvent();
				return super.deleteSurroundingText(beforeLength,
						afterLength);
			}

			@Override
			public boolean setComposingText(CharSequence text, int newCursorPosition) {
				_isTextComposable = true;

				_lastCursorPosition = getSelectionEnd();
				_isComposing = true;

				// Repeats of the same composing string change nothing.
				if (text.toString().equals(_lastComposingText)) return true;

				_commitText = true;

				if (text.length() < _lastComposingText.length()) {
					// backspace support
					_lastComposingText = text.toString();
					try {
						if (text.length() > 0) {
							// One step is dropped from the history. If the history is empty, it is
							// seeded with the text minus its last character.
							if (_lastComposingTextsList.size() > 0) {
								if (_lastComposingTextsList.size() > 0) {
									_lastComposingTextsList.remove(_lastComposingTextsList.size() - 1);
								}
							} else {
								_lastComposingTextsList.add(text.toString().substring(0, text.length() - 1));
							}
						}

						// Removes the single character before the cursor. With the cursor at 1,
						// replace(0, 1) empties the field. Any exception is logged, and the update
						// still reports success.
						int start = Math.max(getSelectionStart(), 0) - 1;
						int end = Math.max(getSelectionEnd(), 0);

						_characterRemoved = true;
						getText().replace(Math.min(start, end),
								Math.max(start, end), "");
					} catch (Exception e) {
						Log.e(LOG,
								"Exception in setComposingText: "
										+ e.toString());
					}
					return true;
				} else {
					_characterRemoved = false;
				}

				// Only the final character is inserted, replacing any selection. For example, "ab"
				// arriving after "a" inserts "b". The full string is still pushed onto the
				// history.
				if (text.length() > 0) {
					_lastComposingText = text.toString();
					// take last char only
					String lastChar = Character.toString(text.charAt(text.length() - 1));

					int start = Math.max(getSelectionStart(), 0);
					int end = Math.max(getSelectionEnd(), 0);

					_lastCursorPosition++;
					getText().replace(Math.min(start, end), Math.max(start, end), lastChar);
					_lastComposingTextsList.add(text.toString());
				}

				// Passing an empty string leaves no composing span in the field.
				return super.setComposingText("", newCursorPosition);
			}

			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				_isComposing = false;
				_lastComposingText = "";
				// A commit that follows a correction inserts nothing and drops the history.
				if (!_commitText) {
					_lastComposingTextsList.clear();
					return true;
				}

				if (text.toString().length() > 0) {
					try {
						int end = Math.max(getSelectionStart(), 0);
						// With history ["h", "he"] and commit "hey", composing becomes "h" + "y" =
						// "hy". The two characters before the cursor are then replaced by "hey". A
						// blank commit inserts one space instead.
						if (_lastComposingTextsList.size() > 1) {
							if (text.toString().trim().isEmpty()) {
								getText().replace(end, end, " ");
							} else {
								String composing = _lastComposingTextsList.get(_lastComposingTextsList.size() - 2)
										+ text.charAt(text.length() - 1);
								getText().replace(end - composing.length(), end, text);
							}
							_lastComposingTextsList.clear();
							return true;
						}

						// After a single composing step, the one character before the cursor is
						// replaced by the committed text.
						if (_lastComposingTextsList.size() == 1) {
							getText().replace(end - 1, end, text);
							_lastComposingTextsList.clear();

							return true;
						}
					} catch (Exception e) {
						Log.e(LOG, "Exception in commitText: " + e.toString());
					}

				} else if (!getText().toString().isEmpty()) {
					// An empty commit on a non-empty field deletes the character before the cursor
					// and pops one history entry.
					int current = Math.max(getSelectionStart(), 0);
					_lastCursorPosition = current - 1;
					getText().replace(_lastCursorPosition, current, text);
					if (_lastComposingTextsList.size() > 0) {
						_lastComposingTextsList.remove(_lastComposingTextsList.size() - 1);
					}

					return true;
				}

				return super.commitText(text, newCursorPosition);
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				// Key codes strictly between 60 and 68 always reach the default handling.
				int keyCode = event.getKeyCode();
				_lastComposingTextsList.clear();
				if ((keyCode > 60 && keyCode < 68) || !_isTextComposable
						|| (_lastComposingTextsList != null && _lastComposingTextsList.size() == 0)) {
					return super.sendKeyEvent(event);
				}
				return false;
			}

			@Override
			public boolean finishComposingText() {
				if (_lastComposingTextsList != null
						&& _lastComposingTextsList.size() > 0)
					_lastComposingTextsList.clear();
				// Re-enables committing and marks composing active, so cursor checks in
				// onSelectionChanged resume.
				_isComposing = true;
				_commitText = true;
				return super.finishComposingText();
			}

			@Override
			public boolean commitCorrection(CorrectionInfo correctionInfo) {
				_commitText = false;
				return super.commitCorrection(correctionInfo);
			}

		};

		// No custom action label is shown on the keyboard's action key.
		outAttrs.actionLabel = null;

		// numeric password fields are shown to the keyboard as plain numbers
		if (_inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD))
			outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
		else
			outAttrs.inputType = _inputType;

		outAttrs.imeOptions = _imeOptions;

		return _inputConnection;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Delete with the cursor at position 0 goes to removeAll. With no selection, removeAll
		// clears the previous field and focuses it.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			int end = getSelectionEnd();
			int val = end - 1;
			if (val < 0) {
				removeAll();
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void setInputType(int type) {
		_inputType = type;
		super.setInputType(type);
	}

	@Override
	public void setImeOptions(int imeOptions) {
		// The flag is forced here as well as in the default value.
		_imeOptions = imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		super.setImeOptions(_imeOptions);
	}

	public void handleEditTextDeleteEvent() {

		// Index of the character before the cursor; it is negative when the cursor sits at the
		// start.
		int position = Math.max(getSelectionEnd(), 0) - 1;
		if (position >= 0) {
			removeChar();
			backSpaceProcessed();
		} else {
			removeAll();
		}
	}

	private void removeAll() {

		// A non-empty selection clears the whole field. Otherwise there is nothing to delete here,
		// so focus steps back.
		if (getSelectionEnd() - getSelectionStart() > 0) {
			setText("");
		} else {
			nothingRemoved();
		}
	}

	private void removeChar() {
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		// Calling super bypasses this class's onKeyDown, so the cursor-at-start check is not
		// repeated.
		super.onKeyDown(event.getKeyCode(), event);
	}

	public void nothingRemoved() {
		Log.d("", "");
		if (prevEdit != null) {
			prevEdit.setText("");
			prevEdit.requestFocus();
		}
	}

	public void backSpaceProcessed() {
		Log.d("", "");
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		// Composing history is only dropped while composing is active.
		if (!_isComposing) return;

		int currentStart = getSelectionStart();
		int currentEnd = getSelectionEnd();

		// reset the composing state when the cursor moved away from the composed text
		if ((_lastCursorPosition != selEnd && !_characterRemoved)
				|| (!_characterRemoved && _lastCursorPosition != selEnd)
				|| Math.abs(_lastCursorPosition - selEnd) > 1
				|| Math.abs(currentEnd - currentStart) > 1) {
			_lastComposingText = "";
			_lastComposingTextsList.clear();

		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			_lastComposingText = "";
			_lastComposingTextsList.clear();
			// On losing focus the history is reset and the cursor parked at the end, ready for the
			// next return.
			setSelection(getText().length());
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		int end = getSelectionEnd();
		int start1 = getSelectionStart();
		// Any selected range collapses to its end before an edit applies.
		if (Math.abs(end - start1) > 0) {
			Selection.setSelection(getText(), end);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Lengths above one neither move focus nor hide the keyboard. With no next field, the
		// keyboard is hidden via the helper.
		if (s.length() == 1) {
			if (nextEdit != null) {
				nextEdit.requestFocus();
			} else {
				HardWareUtils.hideKeyBoard(this);
			}
		} else {
			if (s.length() == 0) {
				if (prevEdit != null) {
					prevEdit.setSelection(prevEdit.getText().length());
					prevEdit.requestFocus();
				}
			}

		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every tap forces the cursor to the end and shows the keyboard. Returning true consumes
		// all touch events, so the default tap-to-place cursor handling never runs.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			EditText editText = (EditText) v;
			int position = editText.getText().length();
			editText.setSelection(position);
			HardWareUtils.showKeyboard(editText);
		}
		return true;
	}
}
