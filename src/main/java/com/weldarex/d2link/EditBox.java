/*
 * Labelled text input whose keyboard type, accepted initial values and returned value depend on a
 * data-type code from the constants below, which D2LinkItem assigns to each field. An InputFilter
 * caps the length, and the input type is applied again whenever the box gains focus.
 */
package com.weldarex.d2link;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditBox extends LinearLayout {
	public EditBox(Context context, String labelText, String initialText,
			int inputType, int maxLength) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(5, 0, 10, 5);
		if (labelText.length() > 0) {
			_label = new TextView(context);
			_label.setText(labelText);
			_label.setTypeface(null, Typeface.BOLD);
			this.addView(_label);
		}
		// This must be set before setValue and setInput run, because both read it.
		_inputType = inputType;
		_txtBox = new EditText(context);
		setValue(initialText);
		setInput(_txtBox);
		_maxLength = maxLength;
		_txtBox.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(_maxLength) }); //max len
		_txtBox.setOnFocusChangeListener(new TextBoxOnFocusListener());
		this.addView(_txtBox);
	}

	public EditBox(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public String getValue() {
		String ret = _txtBox.getText().toString();
		if (_inputType == NUMERIC_ONLY || _inputType == DECIMAL) {
			ret = ret.replaceAll(" ", "");
		}
		if (_inputType == LUHN10) {
			// A LUHN10 box returns an empty string unless its text has exactly maxLength digits
			// and passes the checksum.
			if (!isLUHN10(ret, _maxLength)) ret = "";
		}
		return ret;
	}
	
	public void setValue(String v) {
		// A value that does not match the type's pattern is ignored and the box keeps its current
		// text; null or empty text is always set.
		if (v != null && v.length() > 0) {
			switch (_inputType) {
				case NUMERIC_ONLY : if (!v.matches("[0-9 ]+")) return; break;
				case DECIMAL : if (!v.matches("[0-9]+[.]?[0-9]*")) return; break;
				case PHONENUMBER : if (!v.matches("[0-9]+[-0-9]*")) return; break;
				case LUHN10 : if (!v.matches("[0-9]+")) return; break;
				default : break;
			}
		}
		_txtBox.setText(v);
	}
	
	// P R I V A T E
	
	private void setInput(EditText et) {
		switch (_inputType) {
			case NUMERIC_ONLY : et.setInputType(InputType.TYPE_CLASS_NUMBER); break;
			case DECIMAL : et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); break;
			case PHONENUMBER : et.setInputType(InputType.TYPE_CLASS_PHONE); break;
			// Uneditable boxes are disabled and unfocusable, and no input type is set.
			case UNEDITABLE : et.setEnabled(false); et.setFocusable(false); break;
			case PASSWORD : et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							et.setTransformationMethod(new PasswordTransformationMethod());
							break;
			case LUHN10 : et.setInputType(InputType.TYPE_CLASS_NUMBER); break;
			default : et.setInputType(InputType.TYPE_CLASS_TEXT); break;
		}
	}
	
	static final int ANY = 0;
	static final int NUMERIC_ONLY = 1;
	static final int DECIMAL = 2;
	static final int PHONENUMBER = 3;
	static final int UNEDITABLE = 4;
	static final int PASSWORD = 5;
	static final int LUHN10  = 6;

	TextView _label;
	EditText _txtBox;
	int _inputType;
	int _maxLength;
	
	/**
	 * Reads digits from the right by repeated division by ten. Even positions (counting from 0)
	 * add the digit, and odd ones add the digit sum of twice the digit, which (d - 5) * 2 + 1
	 * gives for d of 5 or more. Example: "79927398713" sums 42 + 28 = 70, so it passes. Text that
	 * parseLong rejects, such as non-digits or values beyond the long range, returns false.
	 */
	private boolean isLUHN10(String v, int len) {
		boolean ret = false;
			
		try {
			if (v == null || v.length() != len) return ret;
			long n = Long.parseLong(v);
			int s = 0;
			// digits from the right: odd positions as is, even positions doubled with digit sum
			for (int i=0; i<len; i++) {
				int d = (int)(n - (n/10)*10);
				if (i % 2 == 0) {
					s += d;
				} else {
					s += (d < 5) ? d * 2 : (d - 5) * 2 + 1;
				}
				n = n/10;
			}
			ret = (s%10 == 0);
		} catch (Exception ex) {}
		return ret;
	}
	
	class TextBoxOnFocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				setInput((EditText)v);
			}	
		}	
	}
}
