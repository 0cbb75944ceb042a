/*
 * Shows forms, inbox messages or schedules from the shared SQLManager in an expandable list, opens
 * the chosen item's reply form in a dialog, and queues the filled-in form as an XML message in the
 * outbox table. A child click goes to doOpen, which builds one field view per form field into _ll
 * through FormatForm and shows DIALOG_FORM; Send calls doSend, which runs recordMessage to check
 * and serialize the fields and then asks the parent activity to send. The int dialogId records
 * which dialog is up and drives onSaveInstanceState, onRestoreInstanceState and onResume, which
 * rebuild the form and put back entered values, focus, scan results and attachments after
 * recreation or after a scanner or camera activity returns. Static state (_messageItem,
 * nameValues, attachments) links the instance code to static helpers: setMessageItem fills
 * nameValues, which FormatForm reads for default selections, and getFormFieldValue collects
 * attachment lists that recordMessage stores as settings.
 */
package com.weldarex.d2link;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class FormList extends ExpandableListActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult stores a scan result for
     * SCAN_REQUEST_CODE and treats CHOOSE_FILE_CODE and CAMERA_CODE alike, keeping the returned
     * attachment for the next form rebuild.
     */
    public static final int SCAN_REQUEST_CODE = 0;
    public static final int CHOOSE_FILE_CODE = 1;
    public static final int CAMERA_CODE = 2;
    
    public static final String CARRIAGE_RETURN = "\r\n";

    /**
     * Dialog ids passed to showDialog and also kept in dialogId, where -1 means no dialog is
     * tracked. onCreateDialog builds dialogs for EXIT, ERROR, DELETE, MESSAGE, FORM and SIGNATURE;
     * any other id reaches its default branch and gets null.
     */
    public static final int DIALOG_EXIT = 0;
	public static final int DIALOG_ERROR = 1;
	public static final int DIALOG_DELETE = 2;
	public static final int DIALOG_MESSAGE = 3;
	public static final int DIALOG_FORM = 4;
	public static final int DIALOG_SIGNATURE = 5;
	public static final int DIALOG_ABOUT = 6;
	public static final int DIALOG_AUTHORIZATION = 7;
	public static final int DIALOG_PROGRESS = 8;
	public static final int DIALOG_CONFIRM = 9;
	
	/**
	 * Values of _listType, which picks the SQLManager list the adapter loads, the row icons and
	 * colours, and the rows removeAll deletes.
	 */
	public static final int LIST_FORMS = 0;
	public static final int LIST_INBOX = 1;
	public static final int LIST_SCHEDULES = 2;
	
	/**
	 * Used both as the fixed row height in pixels and, through LISTITEM_PADDING, as the left text
	 * padding, so every row's text is indented by 64 pixels; FONT_SIZE is applied in dip.
	 */
	public static final int LISTITEM_HEIGHT = 64;
	public static final int FONT_SIZE = 16;
	public static final int LISTITEM_PADDING = LISTITEM_HEIGHT;

	/**
	 * _errorTitle is compared with this title to tell missing or invalid entries from other
	 * errors: state saving keeps the form's values for it, and the error dialog's OK button goes
	 * back to the form.
	 */
	public static final String ENTRY_REQUIRED = "Entry Required";

	public static final String SUM_MODE = "@D@";
	public static final String BOTH_MODE = "@B@";

	/**
	 * Modes for getList: difference keeps the entries of the first list that the second lacks,
	 * union appends the entries of the second list that the first lacks.
	 */
	public static final int TAKE_DIFFERENCE = 0;
	public static final int TAKE_UNION = 1;

	public static final String COMMA = ",";
	public static final String COLON = ":";
	public static final String EMPTY_STRING = "";
	public static final String STRING_ZERO = "0";
	public static final String STAR = "*";

	/**
	 * Results of isAlertFor, picked from the first letter of the message's PromptForArrival value.
	 */
	public static final int ALERT_FOR_PROMPT = 0;
	public static final int ALERT_FOR_ARRIVAL = 1;
	public static final int ALERT_FOR_DEPARTURE = 2;
	public static final int ALERT_FOR_NONE = 3;

	/**
	 * HIDDEN serves as the menu title suffix ("No Hidden") and as the group label "[Hidden]" for a
	 * forms group with an empty key.
	 */
	static String HIDDEN = "Hidden";
	static String SHOW_ALL = "Show All";
	
    /**
     * _currentItem is the row last clicked or restored from saved positions, and is what doOpen,
     * doSend, print and the dialogs work on; _replyForm is only set by switchForm.
     */
    D2LinkItem _currentItem;
    D2LinkItem _replyForm;
    FormListAdapter mAdapter;
    ExpandableListView _elView;
    /**
     * Taken from D2LinkActivity when this class is initialized, so that activity's static _sqlMgr
     * must already be set; the static helpers below use it too.
     */
    static SQLManager _sqlMgr = D2LinkActivity._sqlMgr;
    /**
     * Set only through setMessageItem: the message being answered and a map from its field keys to
     * values, which FormatForm uses for default selections and isAlertFor reads.
     */
    static D2LinkItem _messageItem = null;
    static Hashtable<String,String> nameValues = null;
    /**
     * _ll holds one child per visible form field and the child's index doubles as its view id and
     * as the field's Index, which is how values, focus and validation find fields; _sv scrolls
     * _ll, _top is the custom dialog title holding _esForms, _wv is the message dialog body.
     */
    LinearLayout _ll;
    LinearLayout _top;
    View _esForms;
    ScrollView _sv;
    WebView _wv;
    AlertDialog _replyDialog;
    AlertDialog _sigDialog;
    SignatureView _sgv;
    Signature _sg;
    String _sgLabel = "Signature";
    
	/**
	 * Attachment URIs per FileChooser field key; filled by getFormFieldValue, written to the
	 * bundle on save, and dropped by doSend, onBackPressed and dialog cancel.
	 */
	static Hashtable<String, ArrayList<Uri>> attachments;
    /**
     * The one URI returned by the last chooser or camera activity, held until setFormFieldValue
     * adds it to its field's list and clears it.
     */
    Uri attachment;
    
    static String _errorTitle = EMPTY_STRING;
	static String _errorMessage = EMPTY_STRING;
	
	/**
	 * Parallel arrays: encodeSpecials replaces cospecials[i] with specials[i] for i from 1 up to
	 * its startIndex; entries 8 and 9 are reached only when startIndex is 8 or more.
	 */
	static String[] specials = { "&amp;", "&amp;", "&gt;", "&lt;", "&apos;", "&quot;", "&#xD;","&#xA;", "\\r", "\\n" };
    static String[] cospecials = { "&", "&", ">", "<", "'", "\"", "\r", "\n", "\r", "\n" };

    /**
     * Title text shown above the form when no form chooser is used; doOpen sets it from the item,
     * e.g. Key "12-R" and Text "Pickup" give "12: Pickup".
     */
    String _replyTitle = "0: Text Message";
    int _listType = LIST_FORMS;
    int itemType = -1;
    /**
     * groupPos and childPos, with itemType, locate the selected row; they are saved in the bundle
     * and used to reselect _currentItem after the list reloads, -1 meaning none.
     */
    int groupPos = -1;
	int childPos = -1;
	ArrayList<Integer> expandedGroups;
	int replyCount = 0;
	/**
	 * Id of the dialog last shown, or -1; onResume re-shows it, and the various OK and Cancel
	 * handlers set it back to -1 or to DIALOG_FORM.
	 */
	int dialogId = -1;
	/**
	 * Index in _ll of the field that had focus when the form was saved or failed validation;
	 * onResume focuses that child again and resets it to -1.
	 */
	int focusIndex = -1;
	/**
	 * Position chosen in the schedule form chooser, passed as the chooser's initial selection when
	 * onPrepareDialog rebuilds it; Send and Cancel put it back to 0.
	 */
	int selectedFormIndex = 0;
	ArrayList<String> formValues;

	boolean isAllForms = false;
	
	/**
	 * scanResult holds the scanner's text until onResume writes it into the focused field;
	 * hasPictureTaken marks a camera result that came back without a URI, so setFormFieldValue
	 * takes the newest MediaStore image instead; toBeCompleted is only carried through the bundle
	 * here.
	 */
	String scanResult = EMPTY_STRING;
	static boolean hasPictureTaken = false;
	boolean toBeCompleted = false;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("itemType", itemType);
		savedInstanceState.putInt("groupPos", groupPos);
		savedInstanceState.putInt("childPos", childPos);
		savedInstanceState.putBoolean("isAllForms", isAllForms);
		
		// The expanded groups are recorded so onResume can expand them again once the list is
		// reloaded.
		if (expandedGroups == null) {
			expandedGroups = new ArrayList<Integer>();
		} else {
			expandedGroups.clear();
		}
		int size = mAdapter.getGroupCount();
		for (int i=0; i < size; i++) {
		    if (_elView.isGroupExpanded(i)) {
		        expandedGroups.add(i);
		    }
		}
		savedInstanceState.putIntegerArrayList("expandedGroups", expandedGroups);
		// Cleared here and read back from the form chooser only when the form dialog is up, so any
		// other dialog saves 0.
		selectedFormIndex = 0;
		
		// A signature pad cannot be rebuilt by itself, so it is dismissed and recorded as the form
		// dialog; after recreation the form reopens instead.
		if (dialogId == DIALOG_SIGNATURE) {
			_sigDialog.dismiss();
			dialogId = DIALOG_FORM;
		} 
		savedInstanceState.putInt("dialogId", dialogId);
		
		if (dialogId == DIALOG_ERROR) {
			savedInstanceState.putString("_errorTitle", _errorTitle);
			savedInstanceState.putString("_errorMessage", _errorMessage);
		} else if (dialogId == DIALOG_FORM) {
			if (_esForms != null && _esForms instanceof EditSelect) {
				selectedFormIndex = ((EditSelect) _esForms)._selectedIndex;
			} 
			// An EditBox's focus sits in its inner text box and a Signature's or FileChooser's two
			// levels down, so the parent row is taken; its id equals its index in _ll, which is
			// what onResume passes to getChildAt.
			View v = _ll.findFocus();
			if (v != null) {
				if (v.getParent() instanceof EditBox) {
					focusIndex = ((EditBox) v.getParent()).getId();
				} else if (v.getParent().getParent() instanceof Signature) {
					focusIndex =((Signature) v.getParent().getParent()).getId();
				} else if (v.getParent().getParent() instanceof FileChooser) {
					focusIndex =((FileChooser) v.getParent().getParent()).getId();
				} else {
					focusIndex = v.getId();
				}
			}
			formValues = getFormValues(_ll);
		}
		
		// Form state is also kept while an Entry Required error is up, because that error's OK
		// returns to the form, which then needs the entered values.
		if (dialogId == DIALOG_FORM || _errorTitle.equals(ENTRY_REQUIRED)) {
			savedInstanceState.putInt("focusIndex", focusIndex);
			savedInstanceState.putStringArrayList("formValues", formValues);
			// Each attachment list is stored under its own field key, and the keys are listed
			// under "attachmentKeys" so onRestoreInstanceState knows which entries to read back.
			if (attachments != null && attachments.size() > 0) {
				ArrayList<String> attachmentKeys = new ArrayList<String>();
				Enumeration<String> enuKeys = attachments.keys();
				while (enuKeys.hasMoreElements()) {
						String key = enuKeys.nextElement();
						savedInstanceState.putParcelableArrayList(key, attachments.get(key));
						attachmentKeys.add(key);
				}
				savedInstanceState.putStringArrayList("attachmentKeys", attachmentKeys);
			}
		} 
		
		savedInstanceState.putInt("selectedFormIndex", selectedFormIndex);
		savedInstanceState.putBoolean("toBeCompleted", toBeCompleted);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Mirrors onSaveInstanceState; Bundle.getInt returns 0 for a key that was not saved.
	    itemType = savedInstanceState.getInt("itemType");
	    groupPos = savedInstanceState.getInt("groupPos");
		childPos = savedInstanceState.getInt("childPos");
		isAllForms = savedInstanceState.getBoolean("isAllForms");
		expandedGroups = savedInstanceState.getIntegerArrayList("expandedGroups");
		dialogId = savedInstanceState.getInt("dialogId");
		if (dialogId == DIALOG_ERROR) {
			_errorTitle = savedInstanceState.getString("_errorTitle");
			_errorMessage = savedInstanceState.getString("_errorMessage");
		} 
		
		// _errorTitle is static and reloaded only for DIALOG_ERROR, so in other cases whatever
		// title the class still holds decides whether form state is read back.
		if (dialogId == DIALOG_FORM || _errorTitle.equals(ENTRY_REQUIRED)) {
		    selectedFormIndex = savedInstanceState.getInt("selectedFormIndex");
		    toBeCompleted = savedInstanceState.getBoolean("toBeCompleted");
			focusIndex = savedInstanceState.getInt("focusIndex");
		    formValues = savedInstanceState.getStringArrayList("formValues");
			
		    ArrayList<String> attachmentKeys = savedInstanceState.getStringArrayList("attachmentKeys");
			if (attachmentKeys != null && attachmentKeys.size() > 0) {
				// A new map replaces any existing one, rebuilt from the saved per-key lists.
				attachments = new Hashtable<String, ArrayList<Uri>>();
				for (String key: attachmentKeys) {
					ArrayList<Uri> us = savedInstanceState.getParcelableArrayList(key);
					attachments.put(key, us);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu3, menu);
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    boolean ret = true;
	    switch (item.getItemId()) {
	        case R.id.itemAll:
	        	// Switching between all and visible forms moves rows, so the selection is dropped
	        	// before the list reloads.
	        	isAllForms = !isAllForms;
	        	_currentItem = null;
	        	groupPos = -1;
	        	childPos = -1;
	        	updateList();
	        	// The menu title names the next action: "No Hidden" while all forms are listed,
	        	// "Show All" otherwise.
	        	item.setTitle(isAllForms?"No " + HIDDEN : SHOW_ALL);
	            break;
	        case R.id.itemEmpty:
	        	dialogId = DIALOG_DELETE;
				showDialog(DIALOG_DELETE);
	            break;
	        default:
	            ret = false;
	    }
	    return ret;
    }

    /**
     * Printing is delegated to the hosting D2LinkActivity; the cast fails if this activity has any
     * other parent.
     */
    public void print() {
	    ((D2LinkActivity) this.getParent()).doPrint(_currentItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startingIntent = getIntent();
        // Without a starting intent the activity logs and finishes before any view or adapter
        // exists.
        if (startingIntent == null) {
        	_sqlMgr.addLog("FormList", "No Intent");
        	finish();
        } else {
        	_top = new LinearLayout(this);
	        _sv = new ScrollView(this);
	        _ll = new LinearLayout(this);
	        _ll.setOrientation(LinearLayout.VERTICAL);
	        // Placeholder child only; FormatForm clears _ll before adding the real fields.
	        _ll.addView(new EditText(this));
	        _sv.addView(_ll);
	        _sv.setFillViewport(true);
	        
		    _wv = new WebView(this); 
	        _wv.setVerticalScrollbarOverlay(true);

		    mAdapter = new FormListAdapter();
	        setListAdapter(mAdapter);
	        
	        _elView = getExpandableListView();
	        _elView.setHorizontalScrollBarEnabled(false);
	        _elView.setVerticalScrollBarEnabled(false);
	        registerForContextMenu(_elView);
        }
    }
    
    /**
     * Builds the field views for _currentItem, sets the title line and shows the form dialog. Any
     * exception is swallowed and true is returned in every case, which onChildClick passes on to
     * mark the click as handled.
     */
    public boolean doOpen() {
    	boolean ret = true;
    	try {

    		FormatForm(_currentItem);

        	// The "-R" suffix of a form key becomes ": ", e.g. "7-R" with text "Delivery" gives
        	// "7: Delivery".
        	_replyTitle = _currentItem.Key.replace("-R", ": ") + _currentItem.Text;
    		dialogId = DIALOG_FORM;
    		showDialog(DIALOG_FORM);
    	} catch (Exception e) {
    	}
    	return ret;
    }
    
    /**
     * Replying follows the same path as opening: the form is rebuilt and shown again.
     */
    public boolean doReply(boolean isRead) {
    	return doOpen();
    }

    public void doSend() {
    	// recordMessage returns an empty string when the message was validated and saved to the
    	// outbox; otherwise the key of the first missing field or an error text.
    	String reqField = recordMessage(_ll, _currentItem, false, null);	
		if (reqField.length() == 0) {
			((D2LinkActivity) this.getParent()).sendNow();
			dialogId = -1;
		} else {
			
			// Focus and values are captured so the form can be restored after the error dialog,
			// whether through the kept _replyDialog or after recreation in onResume.
			View v = _ll.findFocus();
			if (v != null) {
				if (v.getParent() instanceof EditBox) {
					focusIndex = ((EditBox) v.getParent()).getId();
				} else if (v.getParent().getParent() instanceof Signature) {
					focusIndex = ((Signature) v.getParent().getParent()).getId();
				}  else if (v.getParent().getParent() instanceof FileChooser) {
					focusIndex = ((FileChooser) v.getParent().getParent()).getId();
				} else {
					focusIndex = v.getId();
				}
			}
			formValues = getFormValues(_ll);
			_errorTitle = ENTRY_REQUIRED;
			// A star in the returned key marks a required field, e.g. "Name*" gives "Name* is
			// required!"; any other text, such as an empty LUHN10 field's key or an exception
			// message, is reported as invalid.
			if (reqField.indexOf(STAR) > -1) {
		    	_errorMessage = reqField + " is required!";
			} else {
				_errorMessage = reqField + " is invalid!\nPlease correct it.";
			}
	    	dialogId = DIALOG_ERROR;
			showDialog(DIALOG_ERROR);
		}

		// The map is dropped whatever the outcome; getFormFieldValue rebuilds it from the
		// FileChooser views the next time fields are read.
		if (attachments != null) {
			attachments.clear();
			attachments = null;
		}
    }

    public void doDelete() {
    	mAdapter.removeAll();
    }
    
    /**
     * Launches the scanner action named by D2LinkActivity.ZXingScanner; its SCAN_RESULT extra
     * arrives in onActivityResult, and a failure to start, such as no matching activity, is only
     * logged.
     */
    public void doScan() {
		try {
	        Intent intent = new Intent(D2LinkActivity.ZXingScanner);
			startActivityForResult(intent, SCAN_REQUEST_CODE); 
		} catch (Exception e) {
			_sqlMgr.addLog("doScan", e);
		}
    }

    public void clickSignature(View v) {
    	// The tapped signature field is kept so the pad's OK button can copy the drawn signature
    	// into it.
    	_sgv = (SignatureView)v;
    	
    	dialogId = DIALOG_SIGNATURE;
		showDialog(DIALOG_SIGNATURE);	

		// getButton only returns the button once the dialog is shown, so this must follow
		// showDialog; setting the button view's own listener keeps the pad open when Clear is
		// pressed, which then wipes both the form's SignatureView and the pad's ivSign view.
		_sigDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (_sgv != null) {
						_sgv.clear();
					}
					
					View rv = v.getRootView();
					if (rv != null) {
						SignatureView sgv = (SignatureView)rv.findViewById(R.id.ivSign);
						if (sgv != null) {
							sgv.clear();
						}
					}
				}
	       	});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (requestCode == SCAN_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			// Only stored here; onResume writes it into the focused field after rebuilding the
    			// form and then clears it.
    			scanResult = intent.getStringExtra("SCAN_RESULT");
    		}
    	} else if (requestCode ==  CHOOSE_FILE_CODE || requestCode == CAMERA_CODE) {
    		if (resultCode == RESULT_OK) {
				if (attachments == null) {
					attachments = new Hashtable<String, ArrayList<Uri>>();
				}
    			// A chooser returns a data URI; a camera may return only an image in the "data"
    			// extra with no URI, which hasPictureTaken flags so setFormFieldValue looks up the
    			// newest gallery image instead.
    			attachment = intent.getData();
    			if (attachment == null) {
    				if (intent.getExtras() != null
    						&& intent.getExtras().get("data") != null) {
    					hasPictureTaken = true;
    				} else {
    					hasPictureTaken = false;
    				}
    			} else {
    				hasPictureTaken = false;
    			}
    		}
    	}
    }

    @Override
    public void onBackPressed() {
		// Back discards attachments gathered so far and asks for confirmation instead of finishing
		// straight away.
		if (attachments != null) {
			attachments.clear();
			attachments = null;
		}
		dialogId = DIALOG_EXIT;
    	showDialog(DIALOG_EXIT);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The list is reloaded first so the saved positions below resolve against current data.
    	updateList();
    	// With no dialog tracked, the form dialog is created and dismissed straight away, so
    	// _replyDialog already exists for the handlers that use it.
    	if (dialogId < 0) {
    		showDialog(DIALOG_FORM);
    		_replyDialog.dismiss();
    		dialogId = -1;
    	} else {
	    	// Saved positions are turned back into _currentItem; a position of -1 leaves the
	    	// previous item in place.
	    	if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	    		if (groupPos > -1 && childPos > -1) {
	    	       _currentItem = (D2LinkItem)mAdapter.getChild(groupPos,childPos);
	    		}
	    	} else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
	    		if (groupPos > -1) {
	    			_currentItem = (D2LinkItem)mAdapter.getGroup(groupPos);
	    		}
	    	} 
	    	if (dialogId == DIALOG_MESSAGE) {
	    		doOpen();
	    	} else if (dialogId == DIALOG_FORM) {
	    		// The form is rebuilt before the saved values are applied, because FormatForm
	    		// replaces every child of _ll and setFormFieldValue works by index.
	    		doReply(false);
				if (formValues != null && !formValues.isEmpty()) {
					setFormValues(_ll, formValues);
					formValues.clear();
				}
				// The saved focus index is a child index of _ll; a pending scan result is written
				// into that field if it is a text field.
				if (focusIndex > -1) {
					View v = _ll.getChildAt(focusIndex);
					if (v instanceof EditBox) {
						((EditBox) v)._txtBox.requestFocus();
						if (scanResult.length() > 0) {
							((EditBox) v).setValue(scanResult);
						}
					} else if (v instanceof EditText) {
						v.requestFocus();  
						if (scanResult.length() > 0) {
							((EditText) v).setText(scanResult);
						}
					} else if (v instanceof Signature){
						((Signature) v)._ivSign.requestFocus();  
					}  else if (v instanceof FileChooser){
						((FileChooser) v)._btnAttach.requestFocus();  
					}
				} else {
					// Without a saved focus the form scrolls to its top.
					_sv.fullScroll(View.FOCUS_UP);
				} 
				focusIndex = -1;
				scanResult = EMPTY_STRING;
	    	} else {
	    		// Error, delete, exit and signature dialogs are simply shown again;
	    		// onPrepareDialog refreshes their contents.
	    		showDialog(dialogId);
	    	}
    	}

    	// Groups open at save time are expanded again after the reload.
    	if (expandedGroups != null && expandedGroups.size() > 0) {
    		for (Integer gPos: expandedGroups) {
    			_elView.expandGroup(gPos);
            }
    	}
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	// The click is recorded as a child position so that onResume and updateList can find the
    	// same item after the list reloads.
    	_currentItem = (D2LinkItem)mAdapter.getChild(groupPosition, childPosition);
    	itemType = ExpandableListView.PACKED_POSITION_TYPE_CHILD;
    	groupPos = groupPosition;
    	childPos = childPosition;
 
    	return doOpen();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    	super.onGroupExpand(groupPosition);
		// While a dialog is tracked, expanding a group, including the re-expansion in onResume,
		// leaves the recorded selection alone.
		if (dialogId < 0) {
		   	itemType = ExpandableListView.PACKED_POSITION_TYPE_GROUP;
		   	groupPos = groupPosition;
		   	childPos = -1;
		}
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	 // Each dialog is built once per id and kept by the activity; onPrepareDialog updates its
    	 // contents before every show. Every dialog built here gets DialogOnCancelListener, and
    	 // any exception is logged and yields null.
    	 Dialog ret = null;
    	try {
	    	AlertDialog.Builder ab = new AlertDialog.Builder(this);
	    	String msg;
	    	switch (id) {
	
	    	    case DIALOG_EXIT:
	    	    	msg = "Are you sure you want to exit D2Link?";
	    	        ret = ab.setIcon(android.R.drawable.ic_dialog_alert)
	    			    .setTitle("Confirmation").setMessage(msg)
	    	    	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int whichButton) {
							    	dialog.dismiss(); 
							    	// Confirming exit finishes this activity.
							    	finish(); 
							    	dialogId = -1;
							     }
	    	                })
	    	                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	                    public void onClick(DialogInterface dialog, int whichButton) {
	    	                    	dialog.dismiss();
	    	                    	dialogId = -1;
	    	                    }
	    	            }).create();
	    	         break;
	    	    case DIALOG_ERROR:
	       	        ret = ab.setIcon(android.R.drawable.ic_dialog_alert)
	    		  	     .setTitle(_errorTitle).setMessage(_errorMessage)
	    	    	     .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss(); 
								// For a missing or invalid entry, OK brings back the kept form
								// dialog with its views intact, or rebuilds the form through
								// doReply if none exists yet; other errors simply clear dialogId.
								if (_errorTitle.equals(ENTRY_REQUIRED)) {
									if (_replyDialog != null) {
										dialogId = DIALOG_FORM;
										_replyDialog.show(); 
									} else {
										doReply(false);
									}
								} else {
					 	    	   	dialogId = -1;
								}
							 }
	    	    	     }).create();
	    	         break;
	
	    	    case DIALOG_DELETE:
	    	    	msg = "Are you sure you want to delete all forms?";
	    	        ret = ab.setIcon(android.R.drawable.ic_dialog_alert)
	    			    .setTitle("Confirmation").setMessage(msg)
	    	    	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int whichButton) {
							    	dialog.dismiss(); 
							    	doDelete(); 
							    	dialogId = -1;
							     }
	    	                })
	    	                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	                    public void onClick(DialogInterface dialog, int whichButton) {
	    	                    	dialog.dismiss();
	    	                    	dialogId = -1;
	    	                    }
	    	            }).create();
	    	         break;
	    	         
	    	    case DIALOG_MESSAGE:
	    	    	int iconId = R.drawable.forms;
		    		// The dialog icon follows the list type; any other _listType keeps the forms
		    		// icon.
		    		switch (_listType) {
			    		case LIST_INBOX:
			    			iconId = R.drawable.inbox;
			    			break;
			    			
			    		case LIST_SCHEDULES:
			    			iconId = R.drawable.schedules;
			    			break;
			    			
			    		case LIST_FORMS:
			    			iconId = R.drawable.forms;
			    			break;
		    		}
		    		// Without a current item no message dialog is built and null is returned.
		    		if (_currentItem != null) {
		    	        ret = ab.setIcon(iconId)
			    		     .setTitle(Html.fromHtml(_currentItem.Text))
			    			 .setView(_wv)
		    	    	     .setPositiveButton("Reply", new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss(); 
									doReply(true);
								 }
		    	    	     })
		    	    	     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    	                    public void onClick(DialogInterface dialog, int whichButton) {
		    	                    	dialog.dismiss();
		    	                    	dialogId = -1;
		    	                    }
		    	    	     }).create();
		    	    } 
	    	    	break;
    	    	
	    	    case DIALOG_FORM: 
	    	    	// The form dialog uses _top as its title, so onPrepareDialog can swap the
	    	    	// title line or the form chooser inside it, and _sv as its scrolling body.
	    	    	ab.setCustomTitle(_top)
	    	    	  .setView(_sv)
    	    	      .setPositiveButton("Send", new DialogInterface.OnClickListener() {
	    	      	     public void onClick(DialogInterface dialog, int whichButton) {
	    	      	    	selectedFormIndex = 0;
	    	      	    	dialog.dismiss();
	    	      	    	doSend();
	    	      	     }
	    	          })
		    	    	     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    	                   public void onClick(DialogInterface dialog, int whichButton) {
		    	                	       selectedFormIndex = 0;
	 	    	                    	   dialog.dismiss();
			    	                       dialogId = -1;
		    	                   }
					});
	    	    	// The Scan button appears only when D2LinkActivity.hasZXing is set at the time
	    	    	// the dialog is first built.
	    	    	if (D2LinkActivity.hasZXing) {
				    	 ab.setNeutralButton("Scan", new DialogInterface.OnClickListener() {
				      	     public void onClick(DialogInterface dialog, int whichButton) {
				      	    	dialog.dismiss(); 
				      	    	doScan();
				      	     }
				          });
	    	    	}
	    	    	_replyDialog = ab.create();
	    	    	ret = _replyDialog;
	    	    	break;
	    	    	
	    	    case DIALOG_SIGNATURE:
	    	    	// A single Signature pad is made once and reused for every signature field.
	    	    	if (_sg == null) {
		    	    	_sg = new Signature(this, EMPTY_STRING, 1);
	    	    	}

		    	    ret = _sigDialog = ab.setIcon(R.drawable.forms)
		    	    		              .setTitle(_sgLabel)
		     			                  .setView(_sg)
		    	    	                  .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    			                      public void onClick(DialogInterface dialog, int whichButton) {
		    			                    	  // OK copies the pad's value into the form field
		    			                    	  // chosen in clickSignature; all three buttons return
		    			                    	  // tracking to the form dialog.
		    			                    	  _sgv.setValue(_sg.getValue());
		    			                    	  dialog.dismiss();
	    	                                	  dialogId = DIALOG_FORM;
					                         }
		    	                          })
		    	                          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					                         public void onClick(DialogInterface dialog, int whichButton) {
					                        	 dialog.dismiss();
	    	                                	 dialogId = DIALOG_FORM;
					                         }
		    	                          })
					                      .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
					                         public void onClick(DialogInterface dialog, int whichButton) {
	    	                                	 dialogId = DIALOG_FORM;
					                         }
		    	                          }).create();
	    	    	 break;
	    	    	
	    	    default:
	    	    	ret = null;
	    	}
	    	
	    	if (ret != null) {
	    		// Cancelling any dialog, by back or outside touch, drops attachments and clears
	    		// dialogId.
	    		ret.setOnCancelListener(new DialogOnCancelListener());
	    	}
    	} catch (Exception e) {
    		_sqlMgr.addLog("CreateDialog", e);
    	}
    	return ret;
    }
    
    public void switchForm(String formName) {
    	// Takes a chooser entry of the form "id:name", e.g. "12:Pickup", loads form "12-R" and
    	// rebuilds the fields; any entry without exactly one colon is ignored.
    	String[] sa = formName.split(COLON);
    	if (sa.length == 2) {
    	    _replyForm = _sqlMgr.getForm(sa[0] + "-R");
    	    FormatForm(_replyForm);
    	    _replyDialog.setView(_sv);
    	} 		
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
    	try {
	    	AlertDialog ad = (AlertDialog) dialog;
	    	switch(id){
	    	    // The error dialog is cached, so the current title and message are set again
	    	    // before each show.
	    	    case DIALOG_ERROR:
	    	    	ad.setTitle(_errorTitle);
	    	    	ad.setMessage(_errorMessage);
	    	    	break;
	    	    	
	    	    case DIALOG_DELETE:
	    	    	if (_listType != LIST_FORMS && _currentItem != null) {
		    	    	ad.setMessage("Are you sure you want to delete \"" + _currentItem.Text + "\"?");
	    	    	} else {
	    	    		ad.dismiss();
	    	    	}
	    	         break;
	    	         
	    	    case DIALOG_MESSAGE: 
	    	    	// The message dialog is refreshed with the current item's title and body and
	    	    	// scrolled to the top.
	    	    	if (_currentItem != null) {
		    	    	ad.setTitle(Html.fromHtml(_currentItem.Text));
			    		ad.setView(_wv);
			    		_wv.scrollTo(0, 0);
			    		if (_listType == LIST_INBOX) {
			    			ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(_currentItem.ListType == 1);
			    		} else if (_listType == LIST_SCHEDULES) {
			    			// && binds before ||: in schedules Reply is enabled when sequential
			    			// mode is off and a child rather than a group is selected, or when the
			    			// item's status is neither NEW nor COMPLETE.
			    			ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!D2LinkService.isSequential && itemType != ExpandableListView.PACKED_POSITION_TYPE_GROUP || (_currentItem.Status != D2LinkItem.STATUS_NEW && _currentItem.Status != D2LinkItem.STATUS_COMPLETE));
			    		}
	    	    	}
	    	    	break;
	    	    	
	    	    case DIALOG_FORM:
	    	    	ad.setView(_sv);
	    	    	if (_esForms != null) {
	    	    		// The previous title view or chooser is removed so _top holds only one.
	    	    		_top.removeView(_esForms);
	    	    		_esForms = null;
	    	    	}
	    	    	if (_listType == LIST_SCHEDULES
	    	    			&& _currentItem != null
	    	    			&& _currentItem.replyFormID != null
	    	    			&& _currentItem.replyFormID.indexOf(COMMA) > 0) {
	    	    		
	    	    		String[] formIds = _currentItem.replyFormID.split(COMMA);
	    	    		boolean doMultiple = true;
	    	    		int startIndex;
		    	    	int endIndex;
	    	    		// With an arrival or departure prompt every reply form id is offered;
	    	    		// otherwise the first and last ids are skipped, e.g. "1-R,2-R,3-R,4-R"
	    	    		// offers 2-R and 3-R, and the chooser appears only when a setting exists
	    	    		// for the item and its status is not REOPEN.
	    	    		int alertFor = isAlertFor();
	    	    		if (alertFor == ALERT_FOR_ARRIVAL
	    	    				|| alertFor == ALERT_FOR_DEPARTURE) {
	    	    			startIndex = 0;
		    	    		endIndex = formIds.length;
	    	    		} else {
	    	    			startIndex = 1;
		    	    		endIndex = formIds.length - 1;
		    	    		String sv = _sqlMgr.getSetting(_currentItem.Key);
		    	    		doMultiple = sv != null && sv.length() > 0 && _currentItem.Status != D2LinkItem.STATUS_REOPEN;
	    	    		}
	    	    		
	    	    		if (doMultiple) {
			        		StringBuffer sb = new StringBuffer();
		    	    		for (int i = startIndex; i < endIndex; i++) {
		    	    			String formName = _sqlMgr.getForm(formIds[i]).Text;
			    	    	    if (sb.length() > 0) {
			    	    	    	sb.append(COMMA);
			    	    	    }
		    	    			// Entries are written as "id:name" with the "-R" cut off, e.g.
		    	    			// "2:Delivery", the same shape switchForm splits.
		    	    			sb.append(formIds[i].substring(0, formIds[i].indexOf("-R")));
			    	    		sb.append(COLON);
			    	    		sb.append(formName);
		    	    		}
		    	    		_esForms = new EditSelect(this, D2LinkItem.FORM_CHOOSER, "Select Form:", sb.toString(), String.valueOf(selectedFormIndex));
			    			// Setting the listener on the button view replaces the dialog's
			    			// default click handling, so Send runs doSend without dismissing the
			    			// dialog.
			    			ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
									 public void onClick(View v) {
										selectedFormIndex = 0;
										doSend();
									}
								 });
	    	    		}
	    	    	} else {
			    	    ad.setButton(DialogInterface.BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
			     	      	     public void onClick(DialogInterface dialog, int which) {
			  	    	      	    selectedFormIndex = 0;
			    	    		    dialog.dismiss(); 
			    	      	    	doSend();
			     	      	     }
			    	    });
	    	    	}

		    		// When no chooser was built, a bold title line with _replyTitle takes its
		    		// place.
		    		if (_esForms == null) {
		    	    	_esForms = new TextView(this);
		    	    	((TextView) _esForms).setText(_replyTitle);
		    	    	((TextView) _esForms).setTextSize(18);
		    	    	((TextView) _esForms).setTypeface(Typeface.DEFAULT_BOLD);
		    	    	((TextView) _esForms).setPadding(10, 5, 10, 5);
		    		}
	    	        
	    	    	if (_esForms != null) {
	    	            _top.addView(_esForms, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	    	}
	    	    	break;
	    	    	
	    	    case DIALOG_SIGNATURE:
	    	    	// The reused pad is reset and set as the dialog's view again before each show.
	    	    	if (_sg != null) {
	    	    		_sg.setSignatureView();
	    	    		ad.setView(_sg);
	    	    	}
	    	    	break;
	    	}
    	} catch (Exception e) {
    		_sqlMgr.addLog("onPrepareDialog", e);
    	}
    }
    
    public void FormatForm(D2LinkItem form) {
    	try {
    		// Every previous field view goes first, so a child's index in _ll always matches a
    		// field's Index from this build.
    		_ll.removeAllViews();
    		if (form == null) {
    			// With no form, a single free-text box is shown, which recordMessage sends as a
    			// plain text message.
    			addTextBox();
    		} else {
		    	String fieldsXML = _sqlMgr.getFieldsXML("forms", form.Key);
		    	// Fields are parsed from the stored XML with nameValues from the current message
		    	// supplied.
		    	form.setFields(fieldsXML, nameValues);
		    	
		    	View v;
		    	// Declared outside the loop, so a default taken for one field stays in place until
		    	// a later field overwrites or clears it.
		    	String defaultSelections = "";
		        for(D2LinkItem df: form.Children)
		        {
		        	v = null;
		        	try {
		            	switch (df.FieldType)
		            	{
		            		case D2LinkItem.LABEL:
		            			v = new TextView(this);
		            			((TextView) v).setTypeface(null, Typeface.BOLD);
		            			((TextView) v).setPadding(5, 0, 10, 5);
		            			((TextView) v).setText(df.Value);
		            			break;
		            			
		            		case D2LinkItem.HIDDEN:
		            			// no view for this field type
		            			break;
		            			
		            		case D2LinkItem.RADIO:
    		            		// Pattern for the selection fields: the message's value for this
    		            		// key becomes the default; if the field itself has no value, the
    		            		// default becomes its value and is cleared, otherwise it is passed
    		            		// to EditSelect as the last argument.
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {
		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
    		            		}
		            			String labelText = df.Key;
		                        // This field is shown without a label.
		                        if (labelText.equals("YesNoIndicator")) {
		                        	labelText = "";
		                        }
		                        v = new EditSelect(this, D2LinkItem.RADIO, labelText, df.Value,defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.DATE:
		                        v = new DateTimePicker(this, df.Key, D2LinkItem.DATE, df.Value);
		            			break;
		            			
		            		case D2LinkItem.TIME:
		                        v = new DateTimePicker(this, df.Key, D2LinkItem.TIME, df.Value);
		            			break;
		            			
            			    case D2LinkItem.DATE_TIME:
	 	            			v = new DateTimePicker(this, df.Key, D2LinkItem.DATE_TIME, df.Value);
		            			break;
		            			
		            		// Both NL and NLRO fields get an unlabelled EditBox with the field's
		            		// data type and length.
		            		case D2LinkItem.NL:
		                        v = new EditBox(this, EMPTY_STRING, df.Value, df.DataType, df.Length);
		            			break;
		            			
		            		case D2LinkItem.NLRO:
		                        v = new EditBox(this, EMPTY_STRING, df.Value, df.DataType, df.Length);
		
		            			break;
		            			
		            		case D2LinkItem.SIGNATURE:
		                        v = new Signature(this, df.Key, 0);
		            			break;
		            			
		            		case D2LinkItem.ITEMLIST:
		            			// An item list is shown as a button labelled with the field value.
		            			v = new Button(this);
		            			((Button) v).setText(df.Value);
		            			break;
		            			
		            		case D2LinkItem.POPUP:
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {

		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
  		            			
    		            		}
    	                        v = new EditSelect(this, D2LinkItem.POPUP, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.CHECKBOX:
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {
		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
  		            			
    		            		}
		                        v = new EditSelect(this, D2LinkItem.CHECKBOX, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.SINGLE:
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {
    		            			// For SINGLE, and likewise MULTIPLE and MULTIPLE_ALL, a
    		            			// setting stored under the message key beats the message
    		            			// default; when none exists, the default is saved as that
    		            			// setting, which recordMessage later narrows.
    		            			if (_messageItem != null) {
    		            				String sid = _messageItem.Key;
    		                			String sv = _sqlMgr.getSetting(sid);
    		                			if (sv != null && sv.length() > 0) {
    		                				defaultSelections = sv;
    		                			} else {
    		                				_sqlMgr.update("settings", sid, new String[] { "value" }, new String[] { defaultSelections }, true);
    		                			}
    		            			}
		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
  		            			
    		            		}
		                        v = new EditSelect(this, D2LinkItem.SINGLE, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.MULTIPLE:
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {
    		            			if (_messageItem != null) {
    		            				String sid = _messageItem.Key;
    		                			String sv = _sqlMgr.getSetting(sid);
    		                			if (sv != null && sv.length() > 0) {
    		                				defaultSelections = sv;
    		                			} else {
    		                				_sqlMgr.update("settings", sid, new String[] { "value" }, new String[] { defaultSelections }, true);
    		                			}
    		            			}
		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
  		            			
    		            		}
		                        v = new EditSelect(this, D2LinkItem.MULTIPLE, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.MULTIPLE_ALL:
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	// Unlike the other selection types, MULTIPLE_ALL keeps
    		                    	// defaultSelections after copying it into the value, so
    		                    	// EditSelect receives it twice.
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {
    		            			if (_messageItem != null) {
    		            				String sid = _messageItem.Key;
    		                			String sv = _sqlMgr.getSetting(sid);
    		                			if (sv != null && sv.length() > 0) {
    		                				defaultSelections = sv;
    		                			} else {
    		                				_sqlMgr.update("settings", sid, new String[] { "value" }, new String[] { defaultSelections }, true);
    		                			}
    		            			}
		            			    df.Value = defaultSelections;
    		            		}
		                        v = new EditSelect(this, D2LinkItem.MULTIPLE_ALL, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.MULTIPLE_PICKUP:
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {
    		            			
    		            			if (_messageItem != null) {
    		            				if (_messageItem.Parent != null ) {
    			            				String sid = _messageItem.Parent.Key;
    			            				String sv = _sqlMgr.getSetting(sid);
    			                			if (sv != null && sv.length() > 0) {
    			                				// Entries already recorded in the parent's setting
    			                				// are removed, e.g. default "A,B,C" with setting "b"
    			                				// becomes "A,C".
    			                				defaultSelections = getList(TAKE_DIFFERENCE, defaultSelections, sv);
    			                			}
    		            				}
    		            			}
		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
  		            			
    		            		}
		                        v = new EditSelect(this, D2LinkItem.MULTIPLE_PICKUP, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.MULTIPLE_DROP:
    		            		// MULTIPLE_DROP is filled only when it has no value: the parent's
    		            		// setting wins, otherwise the message default is used and saved as
    		            		// the parent's setting.
    		            		if (df.Value == null || (df.Value != null && df.Value.length() == 0)) {
    		            			if (_messageItem != null) {
    		            				if (_messageItem.Parent != null ) {
		        	            			String sid = _messageItem.Parent.Key;
			            					String sv = _sqlMgr.getSetting(sid);
			                    			if (sv != null && sv.length() > 0) {
			                    				defaultSelections = sv;
			                    			} else {
			        	                    	if (nameValues != null && nameValues.get(df.Key) != null) {
			        	                        	defaultSelections = nameValues.get(df.Key);
			        	                        }	
			                    				_sqlMgr.update("settings", sid, new String[] { "value" }, new String[] { defaultSelections }, true);
			                    			}
    		            				}
    		            			}
		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
  		            			
    		            		}
		                        v = new EditSelect(this, D2LinkItem.MULTIPLE_DROP, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		case D2LinkItem.ATTACHMENT:
		                        // Attachment fields pick files; camera fields pass CAMERA_CODE so
		                        // their result is treated as a photo.
		                        v = new FileChooser(this, df.Key);
		            			break;
		            			
		            		case D2LinkItem.CAMERA:
		                        v = new FileChooser(this, df.Key, CAMERA_CODE);
		            			break;
		            			
		            		case D2LinkItem.SELECT_VALUE:
    		            		if (nameValues != null && nameValues.get(df.Key) != null) {
    		                    	defaultSelections = nameValues.get(df.Key);
    		                    }
    		            		if ((df.Value == null || (df.Value != null && df.Value.length() == 0))
    		            				&& defaultSelections.length() > 0) {
    		            			    df.Value = defaultSelections;
		            			    defaultSelections = EMPTY_STRING;
    		            		}
    	                        v = new EditSelect(this, D2LinkItem.SELECT_VALUE, df.Key, df.Value, defaultSelections);
		            			break;
		            			
		            		default:
		                        // Any other field type becomes a labelled EditBox.
		                        v = new EditBox(this, df.Key,df.Value, df.DataType, df.Length);
		            			break;
		            	}
		            	if (v != null) {
		            		// The field's Index is its position in _ll and also becomes the view
		            		// id; HIDDEN fields get no view, and their Index is not set here.
		            		df.Index = _ll.getChildCount();
		            		v.setId(df.Index);
		            		_ll.addView(v);
		            	}
		        	} catch (Exception e) {
		        		_sqlMgr.addLog("FormatForm", df.Key + ":" + e);
		        	}
		        }
    		}
    	} catch (Exception e) {
    		_sqlMgr.addLog("FormatForm", e);
    	}
    }
    
    /**
     * Compares comma lists without regard to case and keeps the order of the list being copied. An
     * empty first list splits into one empty entry, so union with "" and "C" gives "C".
     */
    public static String getList(int mode, String d, String s) {
    	String[] dl = d.split(COMMA);
    	String[] sl = s.split(COMMA);
    	boolean found;
    	StringBuffer sb = new StringBuffer();
    	switch (mode) {
    		// Union example: d "A,B" and s "b,C" give "A,B,C", since "b" matches "B".
    		case TAKE_UNION:
    			sb.append(d);
    	    	for (String si: sl) {
    	    		found = false;
    	    		for (String di: dl) {
    	    			if (si.equalsIgnoreCase(di)) {
    	    				found = true;
    	    				break;
    	    			}
        	    	}
    	    		if (!found) {
        	    	    if (sb.length() > 0) {
        	    	    	sb.append(COMMA);
        	    	    }
    	    			sb.append(si);
    	    		}
    	    	}
    	        break;
    	        
    		// Difference example: d "A,B,C" and s "b" give "A,C"; any mode other than TAKE_UNION
    		// takes this branch.
    		case TAKE_DIFFERENCE:
    		default:
    	    	for (String di: dl) {
    	    		found = false;
    	    		for (String si: sl) {
    	    			if (si.equalsIgnoreCase(di)) {
    	    				found = true;
    	    				break;
    	    			}
        	    	}
    	    		if (!found) {
        	    	    if (sb.length() > 0) {
        	    	    	sb.append(COMMA);
        	    	    }
    	    			sb.append(di);
    	    		}
    	    	}
    	}
    	return sb.toString();
    }
    
    public void addTextBox() {
    	try {
        	// A free multi-line box filling the form area.
        	EditText et = new EditText(this);
        	et.setSingleLine(false);
        	et.setMinLines(5);
        	et.setVerticalScrollBarEnabled(true);
        	et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        	et.setGravity(Gravity.TOP | Gravity.LEFT);
        	// Id 0 and child 0 of _ll: recordMessage reads the text message body from index 0.
        	et.setId(0);
        	_ll.addView(et);
    	} catch (Exception e) {
    		_sqlMgr.addLog("addTextBox", "Error Displaying Form" + e);
    	}
    }
    
    public static boolean setMessageItem(D2LinkItem messageItem) {
    	boolean ret = false;
    	try {
	    	// Static, so the message and its field values stay in place for every later FormatForm
	    	// and recordMessage until the next call.
	    	_messageItem = messageItem;

	    	if (nameValues == null) {
	    		nameValues = new Hashtable<String,String>();
	    	} else {
	    		nameValues.clear();
	    	}
	    	if (_messageItem != null)
	        {
		    	String fieldsXML = _sqlMgr.getFieldsXML("messages", _messageItem.Key);
		        _messageItem.setFields(fieldsXML, null);
		
		        for(D2LinkItem field: _messageItem.Children)
		        {
	        		nameValues.put(field.Key, field.Value);
		        }
		        
		        // A new message with ListType 1 is acknowledged: by a receipt record when read
		        // receipts are enabled, otherwise by sending its ReceiptFormID form, filled from
		        // the message values, as an automatic reply.
		        if (_messageItem.ListType == 1 && _messageItem.Status == D2LinkItem.STATUS_NEW) {
		        	if (D2LinkService.enableReadReceipt) {
		            	_sqlMgr.createAck(2, _messageItem.Key, D2LinkService.getDTString(false, true));
		        	} else {
			        	if (nameValues.get("ReceiptFormID") != null) {	    
			        		D2LinkItem rform = _sqlMgr.getForm(nameValues.get("ReceiptFormID"));
			                if (rform != null) {
			                	fieldsXML = _sqlMgr.getFieldsXML("forms", rform.Key);
			            		rform.setFields(fieldsXML, nameValues);
			            		recordMessage(null, rform, true, null);
				    		}
			        	}
		        	}
		        } else if (_messageItem.ListType == 5) {
			        	boolean isOpen = false;
			        	String replyFormId = _messageItem.replyFormID;
			        	
			        	if (_messageItem.Parent.Key.equalsIgnoreCase("inbox")) {
			        		for (D2LinkItem di: _messageItem.Children) {
			        			if (di.ListType != 5) {
			        				isOpen = true;
			        				break;
			        			}
			        		}
			        	} else {
			        		replyFormId = _messageItem.Parent.replyFormID;
			        	}

			        	if (!isOpen) {
		                	D2LinkItem rform = _sqlMgr.getForm(replyFormId);
			                if (rform != null) {
			                	fieldsXML = _sqlMgr.getFieldsXML("forms", rform.Key);
			            		rform.setFields(fieldsXML, nameValues);
			            		recordMessage(null, rform, true, null);
			                }
			        	}
		        }
	        }
	        // True once the message values are loaded, even when no receipt or reply form was
	        // found.
	        ret = true;
    	} catch (Exception e) {
    		_sqlMgr.addLog("setMessageItem", e);
    	}
    	
    	return ret;
    }
    
    public static String recordMessage(LinearLayout ll, D2LinkItem form, boolean isAuto, Location loc) {
    	// Returns "" when the message was saved to the outbox, otherwise the key of the first
    	// failing field or an error text. A null ll means an automatic send that uses each field's
    	// stored value.
    	String ret = EMPTY_STRING;
    	StringBuffer sb = new StringBuffer();	
    	try {
    		String subject = "Text Message";
        	String dtCreated = D2LinkService.getDTString(true, false);
        	String replyId = EMPTY_STRING;
        	String priority = STRING_ZERO;
        	if (_messageItem != null) {
        		replyId = _messageItem.messagesIDs;
        	}
    		// The message id is the ten characters starting at index 4 of the creation timestamp
    		// string.
    		sb.append("<M MID=\"" + dtCreated.substring(4, 14) +  "\">");
	    
    		if (form != null) {
    			subject = form.Text;
	    		if (isAuto) {
	    			subject = form.Text + " (Auto)";
	    		}
	    		sb.append("<S>" + encodeSpecials(subject) + "</S>");
	    		// The form id is the form key with the item's messagesIDs appended, then encoded.
	    		sb.append("<C ContentType=\"FormMsg\" FormID=\"" + encodeSpecials(form.Key + form.messagesIDs) + "\">");
	    		form.Value = EMPTY_STRING;
		    
	    		for(D2LinkItem df: form.Children)
		        {
	    			sb.append("<F n=\"" + df.Key);
	    			sb.append("\" v=\""); 

		    		String v = df.Value;
	    			// Visible fields are read from their views by Index; a hidden field named
	    			// _Priority supplies the priority element instead.
	    			if (ll != null && df.FieldType != D2LinkItem.HIDDEN) {
		    			v = getFormFieldValue(ll, df.Index);
		    		} else if (df.FieldType == D2LinkItem.HIDDEN && df.Key.equals("_Priority")) {
		    			priority = v;
		    		}
	    			// Automatic sends answer this field with "R"; otherwise its value is also kept
	    			// in form.Value.
	    			if (df.Key.equals("YesNoIndicator")) {
		    			if (isAuto) {
		    				v ="R";
		    			} else {
		    				form.Value = v;
		    			}
		    		}
	    			if (df.FieldType != D2LinkItem.ITEMLIST) {
                        // Settings are updated here, before the field is checked below, so a field
                        // that fails later leaves the earlier fields' settings changed. For these
                        // types the message's setting becomes the offered choices minus the picked
                        // ones.
                        if (df.FieldType == D2LinkItem.SINGLE
    		        			|| df.FieldType == D2LinkItem.MULTIPLE
    		        			|| df.FieldType == D2LinkItem.MULTIPLE_ALL) {
                        	if (_messageItem != null) {
			        			_sqlMgr.update("settings", _messageItem.Key, new String[] { "value" }, new String[] { getList(TAKE_DIFFERENCE, df.Value, v) }, true);
			        		}
                        } else if (df.FieldType == D2LinkItem.MULTIPLE_PICKUP) {
			        		// Picked entries are added to the parent's setting only when that
			        		// setting already exists.
			        		if (_messageItem != null) {
			        			String d  = _sqlMgr.getSetting(_messageItem.Parent.Key);
			        			if (d != null) {
			        				_sqlMgr.update("settings", _messageItem.Parent.Key, new String[] { "value" }, new String[] { getList(TAKE_UNION, d, v) }, true);
			        			}
			        		}
		        		} else if (df.FieldType == D2LinkItem.MULTIPLE_DROP) {
			        		// The parent's setting becomes the offered entries minus the dropped
			        		// ones.
			        		if (_messageItem != null) {
			        			_sqlMgr.update("settings", _messageItem.Parent.Key, new String[] { "value" }, new String[] { getList(TAKE_DIFFERENCE, df.Value, v) }, true);
			        		}
		        		} else if (df.FieldType == D2LinkItem.ATTACHMENT || df.FieldType == D2LinkItem.CAMERA) {
						    // Each attachment URI is stored as its own setting keyed by
						    // ATTACHMENT_PREFIX and the URI's hash code.
						    if (attachments != null && attachments.containsKey(df.Key)) {
						    	for (Uri u: attachments.get(df.Key)) {
					    			_sqlMgr.update("settings", D2LinkService.ATTACHMENT_PREFIX + u.hashCode(), new String[] { "value" }, new String[] { u.toString() }, true);
						    	}
						    }
			        	}
	    			}
		    		// && binds before ||: a field fails if it has a view, a star in its key and a
		    		// blank value, or if it is a LUHN10 field with an empty value. Its key is
		    		// returned, its view focused, and no message is saved.
		    		if (df.Index > -1
		    				&& df.Key.indexOf("*") > -1 && ((v == null) || (v != null && v.trim().length() == 0))
		    				|| (df.DataType == EditBox.LUHN10) && v.length() == 0) {
	   	    		    ret = df.Key;
	   	    		    ll.getChildAt(df.Index).requestFocus();
			    		break;
		    		}
	    			sb.append(encodeSpecials(v));
	    			sb.append("\"></F>");
    			}
    		} else {
    			// Without a form, the text of child 0 is sent as a plain text message.
    			sb.append("<S>Text Message</S>");
	    		sb.append("<C ContentType=\"Text\">" + encodeSpecials(getFormFieldValue(ll, 0)));
    		}
        	
        	if (ret.length() == 0) {
		    	sb.append("</C>");
		    	sb.append("<From>" + D2LinkService.sMCID + "</From>");
		    	sb.append("<DT>" + D2LinkService.getDTString(false, true) + "</DT>");
		    	sb.append("<P>" + priority + "</P>");
		    	sb.append("<ReplyMessageID>" + replyId + "</ReplyMessageID>");
		    	// Without a given location the service's last known one is used; with neither, the
		    	// Position element is left out.
		    	if (loc == null) {
		    		loc = D2LinkService.lastLocation;
		    	}
		    	if (loc != null) {
			    	// The US symbols force a dot as decimal separator and coordinates keep up to
			    	// five decimals, e.g. 45.1234567 becomes "45.12346"; Quality is the speed
			    	// rounded to a whole number.
			    	NumberFormat formatter = new DecimalFormat("###.#####", new DecimalFormatSymbols(Locale.US)); 
			    	sb.append("<Position PositionTime=\"" + D2LinkService.getDTString(loc.getTime(),false, true) + "\" ");
			    	sb.append("Latitude=\"" + formatter.format(loc.getLatitude()) + "\" ");
			    	sb.append("Longitude=\"" + formatter.format(loc.getLongitude()) + "\" ");
			    	sb.append("Quality=\"" + Math.round(loc.getSpeed()) + "\"></Position>");
		    	}
		    	sb.append("</M>");
			    
		    	// Saved with status 1 and type 1; a failed insert is reported as the error text.
		    	if (!insertOutbox(1, 1, dtCreated, subject, sb.toString())) {
		    		ret = "failed to save to Outbox";
		    	}
        	}
        } catch (Exception e) {
        	// The exception text is returned, so doSend shows it as an invalid entry.
        	ret = e.getMessage() != null ? e.getMessage() : e.toString();
            _sqlMgr.addLog("recordMessage", e);
        }
    	return ret;
    }

    /**
     * One entry per child of ll in order, with "" for views that carry no value such as labels and
     * buttons.
     */
    public ArrayList<String> getFormValues(LinearLayout ll) {
    	ArrayList<String> ret = new ArrayList<String>();
    	int size = ll.getChildCount();
    	for (int i=0; i < size; i++) {
    		ret.add(getFormFieldValue(ll, i));
    	}
    	return ret;
    }
    
    /**
     * Restores by index, so values must come from a form with the same layout and hold at least
     * one entry per child of ll.
     */
    public void setFormValues(LinearLayout ll, ArrayList<String> values) {
    	int size = ll.getChildCount();
    	for (int i=0; i < size; i++) {
    		setFormFieldValue(ll, i, values.get(i));
    	}
    }
      
    /**
     * Returns the insert result, or false if building or inserting the row throws.
     */
    private static boolean insertOutbox(int status, int type, String dtCreated, String subject, String message) {
    	boolean ret = false;
    	try {
    		String cols[] = new String[] { "status", "type", "dtcreated", "subject", "message" };
    		String values[] = new String[] { "", "", "", "", "" };
    		values[0] = String.valueOf(status);
    		values[1] = String.valueOf(type);
    		values[2] = dtCreated;
    		values[3] = subject;
    		values[4] = message;
    		ret = _sqlMgr.insert("outbox", cols, values);
    	} catch (Exception e) {
    		_sqlMgr.addLog("insertOutbox", e);
    	}
    	return ret;
    }
    
    /**
     * Applies the replacement entries 1 to 7 of the tables above.
     */
    private static String encodeSpecials(String s) {
    	return encodeSpecials(s, 7);
    }
    
    public static String encodeSpecials(String s, int startIndex) {
    	if (s == null) {
    		s = EMPTY_STRING;
    	} else if (s.length() > 0) {
    		// Starts at 1, so entry 0, a duplicate of entry 1, is never applied and "&" is
    		// replaced exactly once. "&" has to go first: replaced after "<", the "&lt;" just
    		// written would turn into "&amp;lt;". With startIndex 7 the entries applied are "&",
    		// ">", "<", "'", "\"", CR and LF, in that order.
    		for (int i=1; i <= startIndex; i++) {
    	    	s = s.replace(cospecials[i], specials[i]);
    	    }
    	  	StringBuffer sb = new StringBuffer();
	    	for(int i = 0; i < s.length(); i++) {
	    	  char c = s.charAt(i);
	    	  if(c > 0x7F) {
	    	    sb.append("\\u");
	    	    String hex = Integer.toHexString(c);
	    	    for(int j = hex.length(); j < 4; j++) {
	    	      hex = "0" + hex;
	    	    }
	    	    sb.append(hex);
	    	  } else {
	    	    sb.append(c);
	    	  }
	    	}
	    	s = sb.toString();
    	}
    	return s;
    }
    
    /**
     * Reads a field's value from the child at idx by its view type; a missing child, a negative
     * index or any exception gives "".
     */
    private static String getFormFieldValue(LinearLayout ll, int idx) {
		String ret = EMPTY_STRING;
    	try {
			if (ll != null && idx > -1) {
				View it = ll.getChildAt(idx);
				if (it != null) {
					if (it instanceof EditBox) {
						ret = ((EditBox)it).getValue();
					} else if (it instanceof EditSelect) {
						ret = ((EditSelect)it).getSelected();
					} else if (it instanceof DateTimePicker) {
						ret = ((DateTimePicker)it).getValue();
					} else if (it instanceof EditText) {
						ret = ((EditText)it).getText().toString();
					} else if (it instanceof Signature) {
						ret = ((Signature)it).getValue();
					} else if (it instanceof FileChooser) { 
						FileChooser fc = (FileChooser)it;
						ret = fc.getValue();
						// Reading a FileChooser also records its current URI list under its key,
						// which recordMessage and onSaveInstanceState then use.
						if (attachments == null) {
							attachments = new Hashtable<String, ArrayList<Uri>>();
						}
						attachments.put(fc.getKey(), fc.getAttachments());
					}
				}
			}
    	} catch (Exception e) {
	    	_sqlMgr.addLog("getFormFieldValue", e);
	    	ret = EMPTY_STRING;
    	}
    	return ret;
    }
    
    /**
     * Returns the newest image in external MediaStore storage, or null if the query fails or finds
     * none.
     */
    private Uri getLastImageUri() {
    	Uri ret =  null;
    	
    	Cursor cursor = null;
    	try {
	    	ContentResolver cr = getContentResolver();
	    	String[] columnNames = {MediaStore.Images.Media._ID};
	    	// "LIMIT 1" is appended to the sort clause to fetch only the newest row.
	    	String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 1";
	    	cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnNames, null, null, orderBy);
	    	cursor.moveToFirst(); 
	    	ret = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
	    	cursor.close();
    	} catch (Exception e) {
	    	_sqlMgr.addLog("getLastImageUri", e);
    	} finally {
        	// Closes the cursor when an exception skipped the close above.
        	if (cursor != null && !cursor.isClosed()) {
        		cursor.close();
        	}
    	}

    	return ret;
    }

    /**
     * Writes a value into the child at idx by its view type; failures are logged and ignored.
     */
    private void setFormFieldValue(LinearLayout ll, int idx, String value) {
    	try {
			if (ll != null && idx > -1) {
				View it = ll.getChildAt(idx);
				if (it != null) {
					if (it instanceof EditBox) {
						((EditBox)it).setValue(value);
					} else if (it instanceof EditSelect) {
						((EditSelect)it).setSelected(value);
					} else if (it instanceof DateTimePicker) {
						((DateTimePicker)it).setValue(value);
					} else if (it instanceof EditText) {
						((EditText)it).setText(value);
					} else if (it instanceof Signature) {
						((Signature)it).setValue(value);
					} else if (it instanceof FileChooser) {
						// The chooser is emptied and refilled from attachments after the pending
						// camera or chooser result is added to this key's list; the map must
						// already hold a list for the key, otherwise the exception is logged.
						FileChooser fc = (FileChooser)it;
						String key = fc.getKey();
						fc.deleteAll();
						if (hasPictureTaken) {
							hasPictureTaken = false;
							attachment = getLastImageUri();
						}
						if (attachment != null) {
							attachments.get(key).add(attachment);
							attachment = null;
						}
						for (Uri u: attachments.get(key)) {
							fc.add(u);
						}
					} 
				}
			}
    	} catch (Exception e) {
    		_sqlMgr.addLog("setFormFieldValue", e);
    	}
    }

    /**
     * Reloads the adapter, then re-finds the current item by key if the rows moved, e.g. a child
     * recorded at (0,2) whose row now holds another key is looked up under its parent group.
     */
    public void updateList() {
    	try {
    		mAdapter.updateList();
    		
    		if (_currentItem != null) {
    			// Only the recorded positions are corrected; _currentItem itself keeps the object
    			// from before the reload.
    			if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			       	D2LinkItem d = (D2LinkItem) mAdapter.getChild(groupPos,childPos);
			       	if (d != null && !_currentItem.Key.equals(d.Key)) {
			       		groupPos = mAdapter.getGroupPosition(_currentItem.Parent);
			    		if (groupPos > -1) {
			    			childPos = mAdapter.getChildPosition(groupPos, _currentItem);
			    		}
			       	}
    			} else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			       	D2LinkItem d = (D2LinkItem) mAdapter.getGroup(groupPos);
	    			if (d != null && !_currentItem.Key.equals(d.Key)) {
						groupPos = mAdapter.getGroupPosition(_currentItem);
			       	}
    			}
    		}
    	} catch (Exception e) {
    		_sqlMgr.addLog("upateList", e);
    	}
    }
    
	/**
	 * Counts are refreshed by the hosting D2LinkActivity.
	 */
	protected void setCounts() {
		((D2LinkActivity) this.getParent()).setCounts();
	}
    
    /**
     * The first letter of PromptForArrival decides: "A" arrival, "D" departure, "N" none; a
     * missing value or any other letter gives ALERT_FOR_PROMPT.
     */
    protected int isAlertFor() {
    	int ret = ALERT_FOR_PROMPT;
    	if (nameValues != null) {
			String alertFor = nameValues.get("PromptForArrival");  
			if (alertFor != null) {
				if (alertFor.startsWith("A")) {
					ret = ALERT_FOR_ARRIVAL;
				} else if (alertFor.startsWith("D")) {
					ret = ALERT_FOR_DEPARTURE;
				} else if (alertFor.startsWith("N")) {
					ret = ALERT_FOR_NONE;
				}
			}
		}
    	return ret;
    }

    /**
     * Cancelling a dialog drops attachments and clears dialogId, so onResume does not show it
     * again.
     */
    class DialogOnCancelListener implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dialog)
		{
		    if (attachments != null) {
		    	attachments.clear();
		    	attachments = null;
		    }
		    dialogId = -1;
		}
    }
    
    /**
     * Adapter over a root item whose Children are the groups and whose groups' Children are the
     * rows; it also carries the delete and status changes for those rows.
     */
    public class FormListAdapter extends BaseExpandableListAdapter {
    	D2LinkItem _list = null;

    	public FormListAdapter() {
    		_list = new D2LinkItem();
    	}
    	
    	public D2LinkItem getList() {
    		return _list;
    	}
    	
    	/**
    	 * Reloads _list for _listType; inbox and schedules also refresh the parent's counts. On an
    	 * exception the previous list stays in place.
    	 */
    	public void updateList() {
    		try {
	    		switch (_listType) {
		    		case LIST_FORMS:
		    			_list = _sqlMgr.getFormList(isAllForms);
		    			break;
		    			
		    		case LIST_INBOX:
		    			_list = _sqlMgr.getInboxList();
		    			setCounts();
		    			break;
		    			
		    		case LIST_SCHEDULES:
		    			_list = _sqlMgr.getSchedules();
		    			setCounts();
		    			break;
	    		}
	    		notifyDataSetChanged();
    		} catch (Exception e) {
    		}
    	}
    	
        /**
         * Out-of-range positions give null rather than throwing.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
        	Object ret = null;
        	if (groupPosition > -1 && _list != null && groupPosition < _list.Children.size()) {
	        	D2LinkItem dg = _list.Children.elementAt(groupPosition);
	        	if (childPosition > -1 && dg != null && childPosition < dg.Children.size()) {
	        	    ret = dg.Children.elementAt(childPosition);
	        	}
        	}
            return ret;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildPosition(int groupPosition, D2LinkItem child) {
            return getChildPositionByKey(groupPosition, child.Key);
        }

        /**
         * Linear search by key; -1 when no child matches or the group index is out of range.
         */
        public int getChildPositionByKey(int groupPosition, String key) {
        	int ret = -1;
        	try {
	        	D2LinkItem dg = _list.Children.elementAt(groupPosition);
	        	if (dg != null) {
	        		int size = dg.Children.size();
	        		for (int i=0; i < size; i++) {
	        			D2LinkItem di = dg.Children.elementAt(i);
	        			if (di.Key.equals(key)) {
	        				ret = i;
	        				break;
	        			}
	        		}
	        	} 
        	} catch (Exception e) {
        	}
        	return ret;
        } 

        @Override
        public int getChildrenCount(int groupPosition) {
        	int ret = 0;
        	if (_list != null && groupPosition > -1 && groupPosition < _list.Children.size()) {
        		ret = _list.Children.elementAt(groupPosition).Children.size();
        	}
            return ret;
        }

        /**
         * Bold row of LISTITEM_HEIGHT pixels used for groups and for form rows.
         */
        public TextView getGenericView() {
        	TextView textView = null;
        	try {
	            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
	            		ViewGroup.LayoutParams.FILL_PARENT, LISTITEM_HEIGHT);
	            textView = new TextView(FormList.this);
	            textView.setLayoutParams(lp);
	            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	            textView.setPadding(LISTITEM_PADDING, 0, 0, 0);
	            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
	            textView.setTypeface(Typeface.DEFAULT_BOLD);
        	} catch (Exception e) {	
        	}
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        	View ret = null;
        	try {
	        	D2LinkItem di = (D2LinkItem)getChild(groupPosition, childPosition);
	        	// Form rows show the key before "-R" and the name, e.g. key "12-R" and text
	        	// "Pickup" give "12: Pickup".
	        	if (_listType == LIST_FORMS) {
		            TextView textView = getGenericView();
		            textView.setText(di.Key.substring(0,  di.Key.indexOf("-R"))+ ": " + di.Text);
		            ret = textView;
	        	} else {
		            // Message and schedule rows reuse the recycled view when given one and inflate
		            // messagerow otherwise.
		            if (convertView == null) {
		                LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                convertView = li.inflate(R.layout.messagerow,null);
		            }
		            TextView tv = (TextView)convertView.findViewById(R.id.messageSubject);
		            tv.setText(Html.fromHtml(di.Text));
		            ImageView iv = (ImageView)convertView.findViewById(R.id.messageStatusIcon);
		            int iconId = R.drawable.field;
		            // Inbox icons: ListType 1 by status, 6 incomplete, 5 star; any other case
		            // keeps the field icon.
		            if (_listType == LIST_INBOX) {
		            	if (di.ListType == 1) {
				            switch (di.Status) {
			            		case D2LinkItem.STATUS_NEW:
			            			iconId = R.drawable.star;
			            			break;
			            			
			            		case D2LinkItem.STATUS_COMPLETE:
			            			iconId = R.drawable.replied;
			            			break;
			            			
			            		case D2LinkItem.STATUS_OPEN:
			            			iconId = R.drawable.read;
			            			break;
				            }
		            	} else if (di.ListType == 6) {
		            		iconId = R.drawable.incomplete;
		            	} else if (di.ListType == 5) {
		            		iconId = R.drawable.star;
		            	} 
		            } else if (_listType == LIST_SCHEDULES) {
			            switch (di.Status) {
		            		case D2LinkItem.STATUS_ARRIVED:
		            			iconId = R.drawable.truck36;
		            			break;
		            			
		            		case D2LinkItem.STATUS_COMPLETE:
		            			iconId = R.drawable.checked;
		            			break;
		            			
		            		case D2LinkItem.STATUS_OPEN:
		            			iconId = R.drawable.target;
		            			break;

		            		case D2LinkItem.STATUS_INCOMPLETE:
		            			iconId = R.drawable.field;
		            			break;
		            			
		            		// A reopened schedule item also turns its subject text red.
		            		case D2LinkItem.STATUS_REOPEN:
		            			iconId = R.drawable.redbox;
		            			tv.setTextColor(Color.RED);
		            			break;
		            			
			            }
		            }
		            iv.setImageDrawable(getResources().getDrawable(iconId));
		            ret = convertView;
	        	}
        	} catch (Exception e) {
        		_sqlMgr.addLog("getChildView", e);
        	}
        	return ret;
        }

        @Override
        public Object getGroup(int groupPosition) {
        	Object ret = null;
        	if (groupPosition > -1 && _list != null && groupPosition < _list.Children.size()) {
        	    ret = _list.Children.elementAt(groupPosition);
        	}
            return ret;
        }

        @Override
        public int getGroupCount() {
            return _list == null ? 0 : _list.Children.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public int getGroupPosition(D2LinkItem group) {
            return getGroupPositionByKey(group.Key);
        }

        public int getGroupPositionByKey(String key) {
        	int ret = -1;
        	try {
        		int size = _list.Children.size();
	        	D2LinkItem dg;
	    		for (int i=0; i < size; i++) {
	    			dg = _list.Children.elementAt(i);
	    			if (dg.Key.equals(key)) {
	    				ret = i;
	    				break;
	    			}
	    		}
        	} catch (Exception e) {
        	}
        	return ret;
        } 

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	TextView textView = getGenericView();
        	try {
	        	D2LinkItem dg = (D2LinkItem)getGroup(groupPosition);
	        	// A forms group with an empty key is labelled "[Hidden]", written back into the
	        	// group item itself.
	        	if (_listType == LIST_FORMS) {
	        		if (dg.Key.length() == 0) {
	        			dg.Key = "[" + HIDDEN + "]";
	        		}
	                textView.setText(dg.Key);
	        	} else {
		        	// Inbox groups are coloured by ListType, schedule groups turn green when
		        	// complete; the text is rendered as HTML.
		        	if (_listType == LIST_INBOX) {
		        		switch (dg.ListType) {
		        			case 5:
		        				textView.setTextColor(Color.YELLOW);
		        				break;
		        				
		        			case 6:
		        			    textView.setTextColor(Color.DKGRAY);
		        				break;
		        		}
		        	}	else if (_listType == LIST_SCHEDULES) {
		        		switch (dg.Status) {
		        			case D2LinkItem.STATUS_COMPLETE:
		        				textView.setTextColor(Color.GREEN);
		        				break;
		        		}
		        	}
	                textView.setText(Html.fromHtml(dg.Text));
	        	}
        	} catch (Exception e) {	
        	}
            return textView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        /**
         * Deletes every row of the current list type from the database, reloads, and shows an
         * error dialog when the main delete reports failure.
         */
        public void removeAll() {
        	try {
        		boolean isDeleted = false;
        		switch (_listType) {
					case LIST_FORMS:
	        	        isDeleted = _sqlMgr.deleteAll("forms");
						break;
						
					case LIST_INBOX:
						isDeleted = _sqlMgr.deleteWhere("messages", "type=1", null);
						break;
						
					case LIST_SCHEDULES:
						// The schedules' settings go first, while their rows still name them.
						_sqlMgr.deleteWhere("settings", "id IN (SELECT id FROM messages WHERE type=2)", null);
						isDeleted = _sqlMgr.deleteWhere("messages", "type=2", null);
						break;
        		}
	        	updateList();
		    	// For schedules only the message delete result counts; the result of the settings
		    	// delete is not checked.
		    	if (!isDeleted) {
					_errorTitle = "Delete";
					_errorMessage = "Failed to delete.";
			    	dialogId = DIALOG_ERROR;
					showDialog(DIALOG_ERROR);
		    	} 
    		} catch (Exception e) {
    		}
        }

        /**
         * Deletes the group's children from the front, removing each from the model and deleting
         * its setting only after its message row is deleted.
         */
        public void removeGroup(int group) {
        	D2LinkItem dg = _list.Children.elementAt(group);
        	while (dg.Children.size() > 0) {
        		D2LinkItem di = dg.Children.elementAt(0);
        		if (_sqlMgr.delete("messages", di.Key)) {
        			dg.Children.remove(0);
            		_sqlMgr.delete("settings", di.Key);
        		} else {
        			// The item stays, so does its group.
        			break;
        		}
        	}
        	// For groups with ListType above 1, message rows whose gid equals the group key are
        	// also deleted.
        	if (dg.ListType > 1) {
        		_sqlMgr.deleteWhere("messages", "gid=?", new String[] { dg.Key });
        	}
        	// An emptied group is removed from the model at the activity's recorded groupPos.
        	if (dg.Children.size() == 0) {
    			_list.Children.remove(FormList.this.groupPos);
    		}
	    	notifyDataSetChanged();
            setCounts();

        }

        /**
         * Deletes one message; the model is changed only when the database delete succeeds, and
         * the group is removed once empty.
         */
        public void removeChild(int group, int child) {
    		try {
	        	D2LinkItem dg = (D2LinkItem)getGroup(group);
	        	D2LinkItem di = (D2LinkItem) getChild(group, child);
	    		if (_sqlMgr.delete("messages", di.Key)) {
	    			dg.Children.remove(child);
            	}
	        	if (dg.Children.size() == 0) {
	    			_list.Children.remove(group);
	    		}
		    	notifyDataSetChanged();
	            setCounts();
    		} catch (Exception e) {
    		}
        }

        /**
         * Persists the new status and mirrors it on the item.
         */
        public void updateStatus(int group, int child, int status) {
    		try {
	        	D2LinkItem di = (D2LinkItem) getChild(group, child);
	        	_sqlMgr.updateStatus("messages", di.Key, status);
	        	di.Status = status;
	        	// Completing a schedule item marks its group COMPLETE only if every child is
	        	// complete, otherwise NEW, and then reloads the schedules from the database.
	        	if (_listType == LIST_SCHEDULES && di.Status == D2LinkItem.STATUS_COMPLETE) {
	    			di.Parent.Status = D2LinkItem.STATUS_COMPLETE;
	    			for (D2LinkItem dc: di.Parent.Children) {
	    				if (dc.Status != D2LinkItem.STATUS_COMPLETE) {
		    		        di.Parent.Status = D2LinkItem.STATUS_NEW;
		    		        break;
	    				}
	    			}
	        		_list = _sqlMgr.getSchedules();
	    		}
		    	notifyDataSetChanged();
    		} catch (Exception e) {
    		}
        }
        
        /**
         * Persists the new type and mirrors it on the item before refreshing.
         */
        public void updateType(int group, int child, int type) {
    		try {
	        	D2LinkItem di = (D2LinkItem) getChild(group, child);
	        	_sqlMgr.updateType("messages", di.Key, type);
	        	di.ListType = type;
		    	notifyDataSetChanged();
    		} catch (Exception e) {
    		}
        }
    }

}
