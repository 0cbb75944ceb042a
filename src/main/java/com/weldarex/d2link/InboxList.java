/*
 * Shows the inbox as an expandable list of D2LinkItem groups and children, and handles what the
 * user does with them. A long-press stores the row's type, group and child position in fields. The
 * context-menu handler, doOpen, doReply, doDelete and doSend all read those fields, so
 * onCreateContextMenu must run before them. Opening shows the item's text in the web view dialog
 * and moves its status or type forward. Replying looks up a reply form and shows the form dialog,
 * and doSend records that form and then either sends or reports what is missing. Delete and Clear
 * only open a confirmation; doDelete does the removal.
 */
package com.weldarex.d2link;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;

public class InboxList extends FormList {
	public void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate runs, so any use of _listType during base-class creation
    	// already sees LIST_INBOX.
    	_listType = LIST_INBOX;
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu1, menu);
	    return true;
	}

    /**
     * The saved itemType, groupPos and childPos describe the last long-pressed row until doDelete
     * or doSend reset them to -1. A child always gets Read, and gets Reply, Delete and Print only
     * when its ListType is 1. A group gets Reply only when its ListType is above 2, and always
     * gets Delete.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		itemType =  ExpandableListView.getPackedPositionType(info.packedPosition);
        groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        if(itemType==ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.add("Read");
            D2LinkItem child = (D2LinkItem)mAdapter.getChild(groupPos, childPos);
	        if(child.ListType==1) {
	    		menu.add("Reply");
	    		menu.add("Delete");
	    		menu.add("Print");
	    	}        	
        } else if(itemType==ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
        	D2LinkItem group = (D2LinkItem)mAdapter.getGroup(groupPos);
        	if(group.ListType>2) {
        		menu.add("Reply");
        	}
        	menu.add("Delete");
        }
    }    
    
    public boolean onContextItemSelected(MenuItem item) {
    	boolean rc = false;
    	int caseNo = -1;
    	// Items are matched by title text, so these strings must equal the ones added in
    	// onCreateContextMenu. An unmatched title leaves caseNo at -1, and the method returns
    	// false.
    	if(item.getTitle().equals("Read")) caseNo = 0;
    	else if(item.getTitle().equals("Reply")) caseNo = 1;
    	else if(item.getTitle().equals("Delete")) caseNo = 2;
    	else if(item.getTitle().equals("Print")) caseNo = 3;
        
        // _currentItem comes from the positions saved when the menu opened, not from the MenuItem.
        if(itemType==ExpandableListView.PACKED_POSITION_TYPE_CHILD)
        {
        	_currentItem = (D2LinkItem)mAdapter.getChild(groupPos, childPos);
        } else if(itemType==ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
        	_currentItem = (D2LinkItem)mAdapter.getGroup(groupPos);
        }
        switch(caseNo)
        {
        case 0: // Read
            rc = doOpen();
            break;
        case 1: // Reply
            rc = doReply(false);
            break;
        case 2: // Delete
            // This only opens DIALOG_DELETE; the removal itself happens in doDelete.
            dialogId = DIALOG_DELETE;
            this.showDialog(dialogId);
        	rc = true;
            break;
        case 3: // Print
        	print();
        	rc = true;
            break;
        }
    	return rc;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean rc = false;
        switch (item.getItemId()) {
        case R.id.inboxText:
        	// With no current item, doReply skips the form lookup and the message attachment, and
        	// titles the form "0: Text Message".
        	_currentItem = null;
        	groupPos = -1;
    		childPos = -1;
        	rc = doReply(false);
            break;
        case R.id.inboxClear:
            // doDelete calls removeAll only when this item's Key is "Inbox"; otherwise it falls
            // back to the saved positions.
            _currentItem = mAdapter.getList();
            dialogId = DIALOG_DELETE;
            this.showDialog(dialogId);
        	rc = true;
            break;
        }
        return rc;
    }

    /**
     * Returns true even when an exception was caught and logged.
     */
    public boolean doOpen() {
    	try {
        	// Status changes only when setMessageItem reports success. A new ListType 1 item
        	// becomes STATUS_OPEN, and a ListType 5 item becomes type 4, with counts refreshed
        	// after either.
        	if(setMessageItem(_currentItem)) {
	    		if(_currentItem.ListType==1 && _currentItem.Status==D2LinkItem.STATUS_NEW) {
	    			mAdapter.updateStatus(groupPos, childPos, D2LinkItem.STATUS_OPEN);
					setCounts();
				} else if(_currentItem.ListType==5) {
					mAdapter.updateType(groupPos, childPos, 4);
					setCounts();
				}
        	}
        	String s = _currentItem.Value;
        	// Plain text is HTML-encoded and wrapped in a page, while a value containing the exact
        	// lowercase "<html>" is loaded as is.
        	if(s.indexOf("<html>")<0) {
        		s = "<html><body bgcolor='#ccccff'><big>"+D2LinkService.parseString(TextUtils.htmlEncode(s), 1, "<br/>")+"</big></body></html>";
        	}
	        _wv.clearView();
			_wv.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
			dialogId = DIALOG_MESSAGE;
			this.showDialog(dialogId);
    	} catch (Exception e) {
        	_sqlMgr.addLog("doRead", e);
		}        	
    	return true;
    }

    /**
     * hasRead false means the message being answered still has to be attached through
     * setMessageItem. Returns false when a ListType 6 item blocks the reply or an exception is
     * logged.
     */
    public boolean doReply(boolean hasRead) {
    	boolean rc = false;
    	try {
        	if(_currentItem==null)
    		{
        		_replyForm = null;
    		} else {
    			String replyFormID = _currentItem.replyFormID;
    	    	if(_currentItem.ListType==6) {
    				_errorTitle = "Incomplete";
    				_errorMessage = "Messages are incomplete, please wait...";
    		        dialogId = DIALOG_ERROR;
    				this.showDialog(dialogId);
    				return rc;
    			}
				_replyForm = _sqlMgr.getForm(replyFormID);
    		}
    		if(_replyForm==null) {
    			_replyTitle = "0: Text Message";
    		} else {
	    		// For a form with Key "12-R" and Text "Status", the title becomes "12: Status".
	    		_replyTitle = _replyForm.Key.replace("-R", ": ")+_replyForm.Text;
    		}
        	if(!hasRead && _currentItem!=null) {
    			D2LinkItem messageItem = _currentItem;
    			// A long-pressed group replies to its first child, and that child is switched to
    			// type 4.
    			if(itemType==ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
        			messageItem = (D2LinkItem)mAdapter.getChild(groupPos, 0);
        			mAdapter.updateType(groupPos, 0, 4);
        			setCounts();
        		}
    			setMessageItem(messageItem);
        	}
        	FormatForm(_replyForm);
    		dialogId = DIALOG_FORM;
    		this.showDialog(dialogId);
			rc = true;
    	} catch (Exception e) {
        	_sqlMgr.addLog("doReply", e);
		}
    	return rc;
    }
    
    /**
     * The checks run in order: the whole list first, then a child or a group by the saved
     * itemType. The positions are reset only when the removal did not throw.
     */
    public void doDelete() {
    	try {
    		if(_currentItem != null && _currentItem.Key.equals("Inbox"))
				mAdapter.removeAll();
	    	else if(itemType==ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				mAdapter.removeChild(groupPos, childPos);
			else if(itemType==ExpandableListView.PACKED_POSITION_TYPE_GROUP)
					mAdapter.removeGroup(groupPos);
			_currentItem = null;
			groupPos = -1;
			childPos = -1;
    	} catch (Exception e) {
        	_sqlMgr.addLog("doDelete", e);
		}
    }

    public void doSend() 
    {
    	try {
    		// recordMessage returns an empty string when the form passes. Otherwise it returns the
    		// text shown in the error dialog.
    		String msg = recordMessage(_ll, _replyForm, false, null);
        	if(msg.length()==0)
        	{
            	if(_currentItem != null) {
            		if(_currentItem.ListType==1)
            			mAdapter.updateStatus(groupPos, childPos, D2LinkItem.STATUS_COMPLETE);
    		        else {
    		        	if(!_elView.isGroupExpanded(groupPos+1))
    		        		_elView.collapseGroup(groupPos);
    					// A reply form value of "y" sets the group's type to 2 by its key, and "n"
    					// deletes that group's rows from messages by gid.
    					if(_replyForm.Value.equalsIgnoreCase("y")) {
    						_sqlMgr.updateGroupType(_currentItem.Key, 2);	
    					} else if(_replyForm.Value.equalsIgnoreCase("n")) {
    						_sqlMgr.deleteWhere("messages", "gid=?", new String[]{_currentItem.Key});
    					}
    					_currentItem = null;
    					groupPos = -1;
    					childPos = -1;
    					// The positions were cleared just before this, so the rebuilt list is not
    					// tied to a stale row.
    					updateList();
    		        }
            	}
            	((D2LinkActivity)this.getParent()).sendNow();
        	    dialogId = -1;
        	} else {			
                // Before the error shows, the focused field's id is kept (the enclosing EditBox's
                // id when the field sits inside one), along with all form values, so the form can
                // be rebuilt as the user left it.
                View v = _ll.findFocus();
                if(v != null) {
                	if(v.getParent() instanceof EditBox)
                		focusIndex = ((EditBox)v.getParent()).getId();
                	else
                		focusIndex = v.getId();
                }
                formValues = getFormValues(_ll);
				
				_errorTitle = ENTRY_REQUIRED;
				_errorMessage = msg;
		        dialogId = DIALOG_ERROR;
				this.showDialog(dialogId);
        	}
    	} catch (Exception e) {
        	_sqlMgr.addLog("doSend", e);
		}
    }
    
    /**
     * Expanding a ListType 5 group marks every child and the group itself as type 4, but only when
     * its first child loads through setMessageItem. A ListType 6 group is collapsed again, and the
     * incomplete-message error is shown.
     */
    public void onGroupExpand(int groupPosition) {
    	super.onGroupExpand(groupPosition);	
    	D2LinkItem dg = (D2LinkItem)mAdapter.getGroup(groupPosition);
		if(dg.ListType==5) {
			D2LinkItem di = (D2LinkItem)mAdapter.getChild(groupPosition, 0);
			if(setMessageItem(di)) {
				for (int i = 0; i<dg.Children.size(); i++) {
					mAdapter.updateType(groupPosition, i, 4);
				}
				setCounts();
				dg.ListType = 4;
			}
		} else if(dg.ListType==6) {
			_errorTitle = "Incomplete";
			_errorMessage = "Messages are incomplete, please wait...";
			_elView.collapseGroup(groupPosition);
	        dialogId = DIALOG_ERROR;
			this.showDialog(dialogId);
		}
    }

}
