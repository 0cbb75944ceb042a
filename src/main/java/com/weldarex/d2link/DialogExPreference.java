/*
 * Confirmation preference whose positive button runs an admin action chosen by the dialog title. A
 * title starting "Wipe" empties the app's database tables, and one starting "Export" calls the
 * activity's export. The outcome text is reported back through the hosting AdminActivity.
 */
package com.weldarex.d2link;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DialogExPreference extends DialogPreference  {
	
	private Context _context;
	
	public DialogExPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The context must be an AdminActivity, since results are sent to it through a cast.
			String title = this.getDialogTitle().toString();
			String msg = "Failed:";
			try {
				if(title.startsWith("Wipe")){
					D2LinkActivity._sqlMgr.deleteAll("messages");
					D2LinkActivity._sqlMgr.deleteAll("forms");
					D2LinkActivity._sqlMgr.deleteAll("outbox");
					D2LinkActivity._sqlMgr.deleteAll("positions");
					D2LinkActivity._sqlMgr.deleteAll("acks");
					D2LinkActivity._sqlMgr.deleteAll("log");
					// Only the settings delete decides whether "Done!" is reported and the counts
					// are refreshed.
					boolean result = D2LinkActivity._sqlMgr.deleteAll("settings");
					if (result) {
						msg = "Done!";
						((AdminActivity)_context).setCounts();
					}
					((AdminActivity)_context).onResponse(FormList.DIALOG_CONFIRM, msg, null, 0L);
				} 
				else if (title.startsWith("Export")) {
					boolean result =((AdminActivity)_context).exportData();
					if(result){
						msg = "Done!";
					}
					((AdminActivity)_context).onResponse(FormList.DIALOG_CONFIRM, msg, null, 0L);
				} 
			} catch (Exception ex) {
				// The exception message is appended to "Failed:" and reported the same way.
				msg += ex.getMessage();
				((AdminActivity)_context).onResponse(FormList.DIALOG_CONFIRM, msg, null, 0L);
			}
	    	
		}
	}
}
