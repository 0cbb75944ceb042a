package com.weldarex.d2link;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A signature field: a label above a SignatureView. Mode 0 is a form's field, which opens the pad
 * when tapped; mode 1 is the pad itself, which records a finger's strokes.
 */
public class Signature extends LinearLayout {
	SignatureView _ivSign;

	public Signature(Context context, String label, int mode) {
		super(context);
		setPadding(5, 0, 10, 5);
		LayoutInflater.from(context).inflate(R.layout.signature, this, true);
		((TextView) findViewById(R.id.lblSign)).setText(label);
		_ivSign = (SignatureView) findViewById(R.id.ivSign);
		_ivSign._isPad = mode == 1;
	}

	public String getValue() {
		return _ivSign.getValue();
	}

	public void setValue(String value) {
		_ivSign.setValue(value);
	}

	/**
	 * Readies the pad for a new signature.
	 */
	public void setSignatureView() {
		_ivSign.clear();
	}
}
