/*
 * A ListPreference whose dialog shows each entry in a row, with its entry value beneath when
 * values exist. The dialog title chooses the behaviour. "outbox" gets no negative button. Any
 * other title gets a Clear button that deletes stored rows through D2LinkActivity._sqlMgr and then
 * calls the change listener. The inner adapter reads the entries and entryValues fetched in
 * onPrepareDialogBuilder, so it depends on that method having run.
 */
package com.weldarex.d2link;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListExPreference extends ListPreference {

    Context mContext;
    private LayoutInflater mInflater;
    CharSequence[] entries;
    CharSequence[] entryValues;
    ListExPreferenceAdapter listPreferenceAdapter = null;
    String dialogTitle = "";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public ListExPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      mContext = context;
      mInflater = LayoutInflater.from(context);
      prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
      editor = prefs.edit(); 
      // toString is called on the dialog title, so one must be set in the attributes. It is read
      // once and compared without regard to case.
      dialogTitle = this.getDialogTitle().toString(); 
      if(dialogTitle.equalsIgnoreCase("outbox")) this.setNegativeButtonText(null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	entries = getEntries();
    	entryValues = getEntryValues();

        if (entries == null) {
          throw new IllegalStateException("No entries");
        }

        listPreferenceAdapter = new ListExPreferenceAdapter(mContext);
        // No click listener is passed, so tapping a row does not set this preference's value.
        builder.setAdapter(listPreferenceAdapter, null);
        if(!dialogTitle.equalsIgnoreCase("outbox"))
	        builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	           	// A "log" dialog empties the whole log table. Other titles delete outbox and
	           	// positions rows whose status is above 2. Either way, the change listener then
	           	// receives 0.
	           	if(dialogTitle.equalsIgnoreCase("log")) D2LinkActivity._sqlMgr.deleteAll("log");
	           	else {
	           		D2LinkActivity._sqlMgr.deleteWhere("outbox", "status>2", null);
	           		D2LinkActivity._sqlMgr.deleteWhere("positions", "status>2", null);
	           	}
	          	callChangeListener(Integer.valueOf(0));
	            dialog.dismiss();
	          }
	        });
    }

    private class ListExPreferenceAdapter extends BaseAdapter {

      public ListExPreferenceAdapter(Context context) {}

      public int getCount() {
        return entries.length;
      }

      public Object getItem(int position) {
        return entries[position];
      }

      public long getItemId(int position) {
        return position;
      }

      /**
       * convertView is reused when given, and each call rebinds it through a new holder.
       */
      public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
          row = mInflater.inflate(R.layout.rowlayout, parent, false);
        }

        CustomHolder holder = new CustomHolder(row, position);

        row.setTag(holder);

        return row;
      }
      
      class CustomHolder {

        private TextView title = null;
        private TextView text = null;
  
        CustomHolder(View row, int position) {
          title = (TextView) row.findViewById(R.id.rowTitle);
          title.setText(entries[position]);
          title.setPadding(2, 5, 2, 5);
          // When entryValues exists, it is indexed by the same position as entries, so it needs at
          // least as many items.
          if(ListExPreference.this.entryValues!=null) {
	          text = (TextView) row.findViewById(R.id.rowText);
	          text.setText(ListExPreference.this.entryValues[position]);
	          text.setPadding(2, 5, 2, 5);
          }
        }
      }
    }
  }
