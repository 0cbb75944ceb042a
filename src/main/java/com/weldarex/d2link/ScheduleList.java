/*
 * Shows schedule items in an expandable list and drives what the user can do with each one: read
 * it, reply with a form, map it, print it or delete it. Long-pressing a row saves its packed
 * position in itemType, groupPos and childPos. The context-menu handler later turns those back
 * into _currentItem before it dispatches. Replies pick a form from the item's comma-separated
 * reply form IDs, using its status, replyCount and stored settings. A successful send then moves
 * the item's status forward and broadcasts a destination update to the service.
 */
package com.weldarex.d2link;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class ScheduleList extends FormList 
{ 
   public void onCreate(Bundle savedInstanceState)
   {
	   // Assigned before super.onCreate, so it is already in place when the base class's creation
	   // runs.
	   _listType = LIST_SCHEDULES;
	   super.onCreate(savedInstanceState);
   }
   	
   public boolean onCreateOptionsMenu(Menu menu)
   {
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.menu2, menu);
	   return true;
   }
      
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
	   super.onCreateContextMenu(menu, v, menuInfo);
	 
	   ExpandableListView.ExpandableListContextMenuInfo info = 
	           (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	   
	   // The selection handler receives no position, so the position is stored in fields here and
	   // read back in onContextItemSelected.
	   itemType = ExpandableListView.getPackedPositionType(info.packedPosition);
	   groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	   childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
	
	   if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
	   {
			menu.add("Read");
			if (!D2LinkService.isSequential)
			{
				menu.add("Reply");
			}
			menu.add("Map");
			menu.add("Print");
	   }
	   else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
	   {
			// "Order Detail" is offered only when the InboxDisplayName string resource reads
			// exactly "Messages".
			if (getString(R.string.InboxDisplayName).equals("Messages"))
				menu.add("Order Detail");
			menu.add("Delete");
	   }
   }
   
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean ret = true;
      switch (item.getItemId())
      {
         case R.id.scheduleText:
            // With no current item, doReply sets _replyForm to null and opens the free-text form
            // titled "0: Text Message".
            _currentItem = null;
            ret = doReply(false);
	        break;
         case R.id.scheduleMap:
 	        try
 	        {
 	            if (D2LinkService.lastLocation != null)
 	            {
 		            String req = "geo:" + D2LinkService.lastLocation.getLatitude() + "," + D2LinkService.lastLocation.getLongitude() + "?z=14";
 		        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(req));
 	    		    startActivity(intent);
 	            }
 	            else
 	            {
 	        		_errorTitle = "No GPS Location";
 	        		_errorMessage = "GPS Location is not specified.";
 	    			dialogId = DIALOG_ERROR;
 	    			showDialog(DIALOG_ERROR);
 	            }
 		    }
 	        catch (Exception ex)
 	        {
 	               _sqlMgr.addLog("ScheduleList:onOptionsItemSelected", ex);
 	        }
	        break;
         case R.id.scheduleClear:
 			// The delete confirmation acts on this item through doDelete, which empties the whole
 			// adapter when the item's Key is "Schedules".
 			_currentItem = mAdapter.getList();
 			dialogId = DIALOG_DELETE;
 			showDialog(DIALOG_DELETE);
 			break;
  		default:
	        ret = false;
            break;
      }
      return ret;
   }
 
   public boolean onContextItemSelected(MenuItem item)
   {
	   int caseNo = -1;
 
	   // Menu items are added by title with no IDs, so they are matched by title here and these
	   // strings must stay in step with onCreateContextMenu. Any caseNo without a case below,
	   // including -1 for an unknown title, returns false.
	   if (item.getTitle().equals("Read"))
	   {
		   caseNo = 0;
	   }
	   else if (item.getTitle().equals("Reply"))
	   {
		   caseNo = 1;
	   }
	   else if (item.getTitle().equals("Map"))
	   {
		   caseNo = 2;
	   }
	   else if (item.getTitle().equals("Order Detail"))
	   {
		   caseNo = 3;
	   }
	   else if (item.getTitle().equals("Delete"))
	   {
		   caseNo = 4;
	   }
	   else if (item.getTitle().equals("Go To"))
	   {
		   caseNo = 5;
	   }
	   else if (item.getTitle().equals("Add Next Stop"))
	   {
		   caseNo = 6;
	   }
	   else if (item.getTitle().equals("Print"))
	   {
		   caseNo = 7;
	   }
 
	   // Resolved from the position saved when the menu opened. For any other item type,
	   // _currentItem keeps its previous value.
	   if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
	   {
		   _currentItem = (D2LinkItem)mAdapter.getChild(groupPos, childPos);
	   }
	   else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
	   {
	      _currentItem = (D2LinkItem)mAdapter.getGroup(groupPos);       
	   } 
	  
	   boolean ret;
	   switch (caseNo)
	   { 
	      case 0:
	      // Read and Order Detail share doOpen, which reads itemType to choose between showing a
	      // group's children and a single child.
	      case 3:
	         ret = doOpen();
	         break;
	      case 1:
	         ret = doReply(false);
	         break;
	      case 2:
	    	  try
	    	  {
	    		  String req = getGeoQuery();
	    		  // An empty query means getLocation found neither coordinates, nor address parts,
	    		  // nor a device location.
	    		  if (req.length() > 0)
	    		  {
	 	          	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(req));
	    		  	startActivity(intent);
	    		  }
	    		  else
	    		  {
	        		_errorTitle = "No Map";
	        		_errorMessage = "Location is not specified.";
	    			dialogId = DIALOG_ERROR;
	    			showDialog(DIALOG_ERROR);
	    		  }
	    	  }
	          catch (Exception ex)
	          {
	               _sqlMgr.addLog("ScheduleList:onContextItemSelected", ex);
	          }
	          ret = true;
	          break;
	      case 4:
	    	  dialogId = DIALOG_DELETE;
	    	  showDialog(DIALOG_DELETE);
	    	  ret = true;
	          break;
	      case 7:
	    	  print();
		      ret = true;
	          break;
	      case 8:
		      ret = true;
		      break;
	      default:
	    	 ret = false;
	         break;
	   }
	   
	   return ret;
   }

   /**
    * Builds a geo URI for _currentItem. On an exception it logs and returns the empty string it
    * started with.
    */
   private String getGeoQuery()
   {
	   String ret = "";
	   
	   try
	   {
		   ret = getLocation(_currentItem);
		   // A "geo:lat,lng" result gets a zoom of 14 added. Free text becomes a search query, for
		   // example "geo:0,0?q=1 Main,Reno,NV 89501". No location stays empty.
		   if (ret.startsWith("geo:"))
			   ret += "?z=14";
		   else if (ret.length() > 0)
			   ret = "geo:0,0?q=" + ret;		      
	   }
       catch (Exception ex)
       {
           _sqlMgr.addLog("getGeoQuery", ex);
      }

      return ret;
   }
   
   /**
    * Location sources are used in this order: a latitude/longitude pair, then the address parts,
    * then the device's last known position. If all three are missing, or an exception is logged,
    * the result is empty.
    */
   public String getLocation(D2LinkItem di)
   {
	   String ret = "";

	   try
	   {
	       String latitude = "";
	       String longitude = "";
	       String address = "";
	       String city = "";
	       String state = "";
	       String zip = "";
 
	        // The item's stored fields are loaded into di via setFields before its Children are
	        // scanned.
	        String fieldsXML = _sqlMgr.getFieldsXML("messages", di.Key);
	        di.setFields(fieldsXML, null);
	        
	        for (D2LinkItem df : di.Children)
	        {
	           // Latitude and longitude need an exact key match, but the other parts match on a
	           // substring, so "ShipCity" counts as city. If several keys match the same part, the
	           // last one wins.
	           String lkey = df.Key.toLowerCase();
		       if (lkey.equalsIgnoreCase("latitude")) 
		          latitude = df.Value;
		       else if (lkey.equalsIgnoreCase("longitude")) 
			       longitude = df.Value;
		       else if (lkey.indexOf("address") > -1)
		          address = df.Value;
		       else if (lkey.indexOf("city") > -1)
		    	  city = df.Value;
		       else if (lkey.indexOf("state") > -1)
		          state = df.Value;
		       else if (lkey.indexOf("zip") > -1)
			      zip = df.Value;
	        }
	        	        
	        // Both coordinates must be present. A lone latitude falls through to the address
	        // parts.
	        if ((latitude.length() > 0) && (longitude.length() > 0)) 
	           ret = "geo:" + latitude + "," + longitude;
            else
	        {
               // Commas go between address, city and state, and a space goes before the zip. A
               // separator is added only when text already exists, so a city alone gives just
               // "Reno".
               if (address.length() > 0)
                  ret = address;
               if (city.length() > 0)
               {
            	  if (ret.length() > 0)
                     ret += ",";
                  ret += city;
               }
               if (state.length() > 0)
               {
            	  if (ret.length() > 0)
                     ret += ",";
                  ret += state;
               }
               if (zip.length() > 0)
               {
            	  if (ret.length() > 0)
                     ret += " ";
                  ret += zip;
               }
	        }
	        
	        // Fall back to the device's last known position
	        if ((ret.length() == 0) && (D2LinkService.lastLocation != null))
	        {
	        	// The pattern keeps at most four decimals, so 39.52963 becomes "39.5296". The US
	        	// symbols force a '.' separator, so the URI still parses in comma-decimal locales.
	        	NumberFormat formatter = new DecimalFormat("###.####", new DecimalFormatSymbols(Locale.US));
	            ret = "geo:" + formatter.format(D2LinkService.lastLocation.getLatitude()) + "," + formatter.format(D2LinkService.lastLocation.getLongitude());
	        }
	   }
       catch (Exception ex)
       {
           _sqlMgr.addLog("getLocation", ex);
      }

      return ret;
   }
   
   /**
    * Renders the item as an HTML page in _wv and shows it in the message dialog. It returns true
    * even when an exception is logged.
    */
   public boolean doOpen()
   {
   	try
   	{
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body bgcolor='#ccccff'><big>");
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
           for (D2LinkItem di : _currentItem.Children)
    	       sb.append(D2LinkService.parseString(TextUtils.htmlEncode(di.Value), 2, "<br/>"));
        }
        else
        {
           setMessageItem(_currentItem);
           sb.append(D2LinkService.parseString(TextUtils.htmlEncode(_currentItem.Value), 1, "<br/>"));
        }
   		sb.append("</big></body></html>");
   			
    	// Cleared first so content from a previously opened item is not shown.
    	_wv.clearView();
   		_wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
   		dialogId = DIALOG_MESSAGE;
	    showDialog(DIALOG_MESSAGE);
        }
        catch (Exception ex)
        {
              _sqlMgr.addLog("doRead", ex);
        }
        return true;
   }
    
   /**
    * hasRead true skips setMessageItem, which doSend uses when it reopens the form for the next
    * step. Returns true once the form dialog is shown and false if an exception is logged.
    */
   public boolean doReply(boolean hasRead) 
   {
   	try
   	{
   		boolean ret = true;
   		boolean promptForArrival = (isAlertFor() == ALERT_FOR_PROMPT);
   		
   		if (!hasRead && (_currentItem != null))
   			setMessageItem(_currentItem);

   		toBeCompleted = false;
   			
   		if (_currentItem == null)
   			_replyForm = null;
   		else
   		{
   			String replyFormID = _currentItem.replyFormID;
	   			
            // For new, open and reopened items under an arrival prompt, a configured arrivalFormID
            // plus "-R" takes priority. Otherwise the first form in the list is used.
            if ((_currentItem.Status == D2LinkItem.STATUS_NEW) || (_currentItem.Status == D2LinkItem.STATUS_OPEN) || (_currentItem.Status == D2LinkItem.STATUS_REOPEN))
            {
    	        if (promptForArrival)
    	        {
    		        if (D2LinkService.arrivalFormID.length() > 0)
                     	replyFormID = D2LinkService.arrivalFormID + "-R";
    	        	else if (replyFormID.indexOf(",") > 0)
       	       		{
    	        		String[] sa = replyFormID.split(",");
    	           		replyFormID = sa[0];
    	        	}
    	        }
    	        else if (replyFormID.indexOf(",") > 0)
    	        {
    	            String[] sa = replyFormID.split(",");
    	            replyFormID = sa[0];
    	        }
            }
   	        else if (replyFormID.indexOf(",") > 0) 
	        {
	           // Several reply forms: choose the one matching the current step
	           String[] sa = replyFormID.split(",");  
	           replyFormID = sa[0];  
	               
	           // In DRTrack mode replyCount walks the steps. With "A,B,C", replyCount 1 gives "B",
	           // while replyCount 2 fails 2 < 2, so it gives "C" and marks the item to be
	           // completed. In other modes selectedFormIndex is offset by one.
	           if (sa.length > 1)
	           {
	          	 if (getString(R.string.StartMode).equals("DRTrack"))
	          	 {
	          		 if (selectedFormIndex > 0)
	          			 replyFormID = sa[selectedFormIndex];
	                 else if (replyCount < (sa.length - 1))
	           			 replyFormID = sa[replyCount];
	                 else
	                 {
	                	 replyFormID = sa[sa.length - 1];
		   		         toBeCompleted = true;
	                 }
      	          }   	          
	              else if (selectedFormIndex > 0)
	                 replyFormID = sa[selectedFormIndex + 1];
	              else
	              {
		              replyFormID = sa[1];
		              // When a setting exists for the item's key but is blank, the last form is
		              // used and the item is marked to be completed. With "A,B,C" that gives "C".
		              String sv = _sqlMgr.getSetting(_currentItem.Key);
		              if (sv != null)
		              {
		            	  replyFormID = sa[1];
			              if (sv.trim().length() == 0)
		            	  {
				              replyFormID = sa[sa.length - 1];
				              toBeCompleted = true;
			              }
		              }
             	  }
	           }
	        } 
	        else 
  	           toBeCompleted = true;
   			
   			// A null result falls back to the text-message title below.
   			_replyForm = _sqlMgr.getForm(replyFormID);
		}
   			
		// The title comes from the form key, so key "12-R" with text "Delivery" gives "12:
		// Delivery".
		if (_replyForm == null)
			_replyTitle = "0: Text Message";
		else
			_replyTitle = _replyForm.Key.replace("-R", ": ") + _replyForm.Text;
		FormatForm(_replyForm);
		
		dialogId = DIALOG_FORM;
		showDialog(DIALOG_FORM); 
   		
		return ret;
   	}
    	catch (Exception ex)
    	{
    		_sqlMgr.addLog("doReply", ex);
    	}

		return false;
   }
    
   /**
    * Clears every row when the current item is the "Schedules" list from the Clear menu, or
    * removes one group when a group was long-pressed. A child selection removes nothing. The
    * destination is reset in every case.
    */
   public void doDelete()
   {
   	    try
   	    {
   	    	if ((_currentItem != null) && (_currentItem.Key.equals("Schedules")))
   	    	{
   	    		mAdapter.removeAll();   	    		
   	    	}
   	    	else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
   	    		mAdapter.removeGroup(groupPos);
   	    	
   	    	_currentItem = null;
   	    	groupPos = -1;
   	    	childPos = -1;
   	    	setDestination(true);
   	    }
   	    catch (Exception ex)
   	    {
   	    	_sqlMgr.addLog("doDelete", ex);
   	    }
   }
   
   public void doSend()
   {
    	try
    	{
    		// An empty result means the form passed validation. Otherwise it holds the offending
    		// field's name.
    		String reqField = recordMessage(_ll, _replyForm, false, null);

    		if (reqField.length() == 0)
    		{
    			if (_currentItem != null)
    				setStatus();

    			((D2LinkActivity)getParent()).sendNow();

    			dialogId = -1;

    			// When an EditSelect form chooser is present and the item is not yet complete, the
    			// reply form reopens for the next step instead of closing.
    			if ((_currentItem != null) && (_currentItem.Status != D2LinkItem.STATUS_COMPLETE) && (_esForms != null) && (_esForms instanceof EditSelect))
    				doReply(true);
    			else
    				_replyDialog.dismiss();
    		}
    		else
    		{
    			View v = _ll.findFocus();
    			if (v != null)
    			{
    				// When focus sits inside an EditBox, the container's ID is recorded rather
    				// than the inner view's.
    				if (v.getParent() instanceof EditBox)
    					focusIndex = ((EditBox)v.getParent()).getId();
    				else
    					focusIndex = v.getId();
    			}
    			
    			// The focus position and entered values are kept in fields before the error dialog
    			// replaces the form.
    			formValues = getFormValues(_ll);

    			_errorTitle = ENTRY_REQUIRED;
    			// A field name containing "*" is reported as missing. Any other name is reported
    			// as invalid.
    			if (reqField.indexOf("*") > -1)
    				_errorMessage = reqField + " is required!";
    			else
    				_errorMessage = reqField + " is invalid!\nPlease correct it.";

    			dialogId = DIALOG_ERROR;
    			showDialog(DIALOG_ERROR);
    		}
    	}
    	catch (Exception ex)
    	{
    		_sqlMgr.addLog("doSend", ex);
    	}
   }
	
	/**
	 * Advances _currentItem's status after each send and counts the reply. Example: an OPEN item
	 * with no arrival or departure alert and toBeCompleted false becomes ARRIVED, with replyCount
	 * rising to 1.
	 */
	private void setStatus()
	{
		try
		{
	   		boolean directCompleted = false;
	   		int alertFor = isAlertFor();

	   		// An arrival or departure alert completes the item on its first qualifying send, with
	   		// no further steps.
	   		if ((alertFor == ALERT_FOR_ARRIVAL) || (alertFor == ALERT_FOR_DEPARTURE))
	   			directCompleted = true;

			replyCount++;

	   		switch (_currentItem.Status)
			{
			case D2LinkItem.STATUS_ARRIVED:
				if (directCompleted || toBeCompleted)
				{
					_currentItem.Status = D2LinkItem.STATUS_COMPLETE;
	       	        toBeCompleted = false;
					replyCount = 0;
				}
				break;
			case D2LinkItem.STATUS_COMPLETE:
				replyCount = 0;
				break;
			case D2LinkItem.STATUS_OPEN:
				if (directCompleted || toBeCompleted)
				{
					_currentItem.Status = D2LinkItem.STATUS_COMPLETE;
	       	        toBeCompleted = false;
					replyCount = 0;
				}
				else
					_currentItem.Status = D2LinkItem.STATUS_ARRIVED;
				break;
			case D2LinkItem.STATUS_INCOMPLETE:
				// An incomplete item is always completed by the next send.
				_currentItem.Status = D2LinkItem.STATUS_COMPLETE;
   	            toBeCompleted = false;
				replyCount = 0;
				break;
			default:
				// Statuses without their own case reset the service's destination first when stops
				// are sequential.
				if (D2LinkService.isSequential)
					setDestination(true);
				if (directCompleted || toBeCompleted)
				{
      				_currentItem.Status = D2LinkItem.STATUS_COMPLETE;
     	            toBeCompleted = false;
 					replyCount = 0;
				}
				else
          			_currentItem.Status = D2LinkItem.STATUS_ARRIVED;
				break;
			}
   	  	    
   	  	    // The row is updated from the positions saved when the menu opened, and the
   	  	    // destination is then refreshed without a reset.
   	  	    mAdapter.updateStatus(groupPos, childPos, _currentItem.Status);
			setDestination(false);
		}
  	    catch (Exception ex)
  	    {
  	    	_sqlMgr.addLog("setStatus", ex);
  	    }
	}

	private void setDestination(boolean reset)
	{
		try
		{
	         Intent d2service = new Intent(D2LinkService.BROADCAST_SET_DESTINATION);
			 d2service.putExtra("Reset", reset);
	         // Only receivers that hold PERMISSION_BROADCAST get this broadcast. The Reset extra
	         // tells the service whether to reset the destination.
	         sendBroadcast(d2service, D2LinkService.PERMISSION_BROADCAST);
		}
  	    catch (Exception ex)
  	    {
  	    	_sqlMgr.addLog("setDestination", ex);
  	    }
	}
}
