/*
 * Wraps a bold label plus an Android DatePicker, TimePicker or both in a vertical layout, chosen
 * by a D2LinkItem DATE, TIME or DATE_TIME code. Values pass in and out as digit strings: yyyyMMdd
 * for dates, HHmm for times, and the two joined as yyyyMMddHHmm for date-time. setValue and
 * getValue split or join that form at offset 8.
 */
package com.weldarex.d2link;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

public class DateTimePicker extends LinearLayout {
	public DateTimePicker(Context context, AttributeSet attr) {
		super(context, attr);

	}

	/**
	 * Picker kind; any code other than the three date and time ones creates no picker, and
	 * getValue then returns an empty string.
	 */
	int _type = D2LinkItem.DATE;
	TextView _label;
	DatePicker _datePicker;
	TimePicker _timePicker;
	
	public DateTimePicker(Context context, String labelText, int pickerType, String defaultValue) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(5, 0, 10, 0);
		_label = new TextView(context);
		_label.setTypeface(null, Typeface.BOLD);
		_label.setText(labelText);
		this.addView(_label);
		_type = pickerType;
        switch (_type) {
	        case D2LinkItem.DATE :
	    		_datePicker = new DatePicker(context);
	    		this.setDateValue(defaultValue);
	    		this.addView(_datePicker);
	        	break;
	        case D2LinkItem.TIME :
	        	_timePicker = new TimePicker(context);
	        	this.setTimeValue(defaultValue);
	        	this.addView(_timePicker);
		        break;
	        case D2LinkItem.DATE_TIME :
	    		_datePicker = new DatePicker(context);
	    		this.setDateValue(defaultValue);
	    		this.addView(_datePicker);
	    		_timePicker = new TimePicker(context);
	    		// The time part starts after the eight date digits; a shorter string leaves the
	    		// time picker at its default.
	    		this.setTimeValue(defaultValue == null || defaultValue.length() < 8 ? null : defaultValue.substring(8));
	    		this.addView(_timePicker);
		        break;
	        default :
	        	break;
        }

	}
	
    public String getValue() {
    	String ret="";
        switch (_type) {
	        case D2LinkItem.DATE :
	        	ret = getDateValue();
	        	break;
	        case D2LinkItem.TIME :
	        	ret = getTimeValue();
	        	break;
	        case D2LinkItem.DATE_TIME :
	        	ret = getDateValue() + getTimeValue();
	        	break;
	        default :
	        	break;
	    }
    	return ret;
    }
    
    public String getDateValue() {
		int yyyy = _datePicker.getYear();
		// A year below 1000 gets 1900 added.
		if (yyyy < 1000) yyyy += 1900;
		// DatePicker months are zero-based, so one is added before zero-padding.
		int mm = _datePicker.getMonth() + 1;
		int dd = _datePicker.getDayOfMonth();
		return String.valueOf(yyyy) + ((mm<10) ? ("0" + mm) : (mm +"")) + ((dd<10) ? ("0" + dd) : (dd + ""));
    }
    
    public String getTimeValue() {

		int hh = _timePicker.getCurrentHour();
		int mm = _timePicker.getCurrentMinute();
		// Both parts are zero-padded; for example, 9 hours and 5 minutes gives "0905".
		return ((hh<10) ? ("0" + hh) : (hh + "")) + ((mm<10) ? ("0" + mm) : (mm + ""));
    }
    
    public void setValue(String v) {
        switch (_type) {
	        case D2LinkItem.DATE :
	        	setDateValue(v);
	        	break;
	        case D2LinkItem.TIME :
	        	setTimeValue(v);
	        	break;
	        case D2LinkItem.DATE_TIME :
	        	setDateValue(v);
	        	setTimeValue(v == null || v.length() < 8 ? null : v.substring(8));
	        	break;
	        default :
	        	break;
	    }
    }
    
    public void setDateValue(String v) {

       	// Strings shorter than eight characters leave the picker unchanged. Parsing stops at the
       	// first part that fails, and that part and any later ones keep today's values.
       	if (v == null || v.length() < 8) return;
    	Date d = new Date();
    	int year = d.getYear() + 1900;
    	int monthOfYear = d.getMonth();
    	int dayOfMonth = d.getDate();
    	try {
    		year = (int)Double.parseDouble(v.substring(0, 4));
    		monthOfYear = (int)Double.parseDouble(v.substring(4, 6)) - 1;
    		dayOfMonth = (int)Double.parseDouble(v.substring(6, 8));
    	} catch (Exception ex) {}
   		
   		_datePicker.updateDate(year, monthOfYear, dayOfMonth);

    }

    public void setTimeValue(String v) {
 
    	// The hour is applied before the minutes are parsed, so a bad minute part leaves the new
    	// hour with the old minute.
    	if (v == null || v.length() < 4) return;
    	Date d = new Date();
    	int hours = d.getHours();
    	int minutes = d.getMinutes();
    	try {
    		hours = (int)Double.parseDouble(v.substring(0, 2));
    		_timePicker.setCurrentHour(hours);
    		minutes = (int)Double.parseDouble(v.substring(2, 4));
    		_timePicker.setCurrentMinute(minutes);
    	} catch (Exception ex) {}
   		
    }

}
