/*
 * Represents one node in a tree of items, holding key, value and text plus type and status codes,
 * with its children kept in a Vector. setFields parses every F element of an XML string into a
 * child through setField. setField maps the element's type attribute to a field-type constant and
 * an EditBox data type, and may replace the value from a name-to-value map. Sort orders the
 * children in place with a recursive quicksort that compares on the parent's SortBy field and
 * rewrites each moved child's Index. decodeSpecials and encodeSpecials convert between XML entity
 * forms and plain characters using the two parallel tables below.
 */
package com.weldarex.d2link;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class D2LinkItem {

	public String Key;
	public String Value;
	public String Text;
	public int SortBy;
	public int ListType;
	public int FieldType;
	public int DataType;
	public int Length;
	public int Status;
	/**
	 * Position of this item within its parent's Children; it is -1 until a swap during Sort
	 * assigns it.
	 */
	public int Index;
	public double ActQty;

	public D2LinkItem Parent;
	public Vector<D2LinkItem> Children;

	/**
	 * Name-to-value map that setFields(String) creates lazily; setField reads it to override
	 * parsed values for free-text style fields.
	 */
	public Hashtable<String, String> NameValues;
	public String messagesIDs;
	public String replyFormID;

	public final static String EMPTY_STRING = "";
	public static final int SORT_BY_KEY = 0;
    public static final int SORT_BY_VALUE = 1;
    public static final int SORT_BY_TEXT = 2;

    public static final int LABEL = 0;
    public static final int TEXT = 1;
    public static final int HIDDEN = 2;
    public static final int RADIO = 3;
    public static final int DATE = 4;
    public static final int TIME = 5;
    public static final int DATE_TIME = 6;
    public static final int NL = 7;
    public static final int NLRO = 8;
    public static final int SIGNATURE = 9;
    public static final int ITEMLIST = 10;
    public static final int POPUP = 11;
    public static final int CHECKBOX = 12;
    public static final int SINGLE = 13;
    public static final int MULTIPLE = 14;
    public static final int MULTIPLE_ALL = 15;
    public static final int MULTIPLE_PICKUP = 16;
    public static final int MULTIPLE_DROP = 17;
    public static final int FORM_CHOOSER = 18;
    public static final int ATTACHMENT = 19;
    public static final int CAMERA = 20;
    public static final int SELECT_VALUE = 21;
    
    public static final int STATUS_NEW = 1;
    public static final int STATUS_ARRIVED = 2;
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_OPEN = 4;
    public static final int STATUS_PENDING = 5;
    public static final int STATUS_INCOMPLETE = 6;
    public static final int STATUS_CANCEL = 7;
    public static final int STATUS_CLOSED = 8;
    public static final int STATUS_REOPEN = 9;
    
    /**
     * Paired by index with cospecials: decodeSpecials replaces specials[i] with cospecials[i], and
     * encodeSpecials goes the other way. replaceAll treats each entry as a regular expression.
     * "&amp;amp;" sits before "&amp;" so a doubly escaped ampersand collapses straight to "&"
     * instead of leaving "&amp;".
     */
    private static String[] specials = {"&gt;","&lt;","&amp;amp;","&amp;","&apos;","&quot;","&#xD;","&#xA;","\\r","\\n"};
    private static String[] cospecials = { ">", "<", "&" ,"&","'" ,"\"","\r"  ,"\n",  "\r","\n"};

	/**
	 * Last XML string passed to setFields and returned by getFieldsXML; it is stored before
	 * parsing, so it holds the input even when parsing fails.
	 */
	private String _fieldsXML="";

    public D2LinkItem() 
    {
    	Key = EMPTY_STRING;
    	Value = EMPTY_STRING;
    	Text = EMPTY_STRING;
    	SortBy = SORT_BY_KEY;
    	ListType = 0;
    	FieldType = 0;
    	Status = 0;
    	Index = -1;
    	ActQty = 0;
    	Parent = null;
    	Children = new Vector<D2LinkItem>();
    	messagesIDs = "";
    	replyFormID = "";
    }
    
    /**
     * DataType and Length are not set here and keep their default of 0.
     */
    public D2LinkItem(String key, String value, String text, int sortBy, int listType, int fieldType, int status) 
    {
    	Key = key;
    	Value = value;
    	Text = text;
    	SortBy = sortBy;
    	ListType = listType;
    	FieldType = fieldType;
    	Status = status;
    	Index = -1;
    	ActQty = 0;
    	Parent = null;
    	Children = new Vector<D2LinkItem>();
    	messagesIDs = "";
    	replyFormID = "";
    }
    
    /**
     * Compares only Key and Value, and TextUtils.equals treats two nulls as equal. This overloads
     * rather than overrides Object.equals, so Vector lookups such as contains still compare by
     * identity.
     */
    public boolean equals(D2LinkItem item) 
    {
    	return (TextUtils.equals(Key, item.Key) && TextUtils.equals(Value, item.Value) );
    }
    
    public synchronized void Sort(boolean ascending) throws Exception {
    	try {
    		// Empty and single-child lists are left untouched.
    		if (Children.size() > 1) {
    			qSort(0, Children.size() - 1, ascending );
    		}
    	} catch (Exception ex) {
    		throw ex;
    	}

    }
    
    /**
     * Compares the children at positions i and j by the parent's SortBy: SORT_BY_KEY and
     * SORT_BY_TEXT pick those fields, and any other value falls back to Value. Any exception, such
     * as one from a null field, is swallowed and the pair counts as equal (0).
     */
    private synchronized int compare(int i, int j) {
    	int iRet = 0;
    	try {
    		D2LinkItem  ei = Children.elementAt(i);
    		D2LinkItem ej = Children.elementAt(j);
    		switch (SortBy) {
	    		case SORT_BY_KEY:
	    			iRet = ei.Key.compareTo(ej.Key);
	    			break;
	    		case SORT_BY_TEXT:
	    			iRet = ei.Text.compareTo(ej.Text);
	    			break;
	    		default: // 1
	    			iRet = ei.Value.compareTo(ej.Value);
	    			break;
    		}
    	} catch (Exception ex) {}
    	return iRet;
    }
    
    private synchronized void swap(int i, int j) {
        // swap elements
    	if (i == j) return;
    	try {
	    	D2LinkItem ei = Children.elementAt(i);
	    	D2LinkItem ej = Children.elementAt(j);
	    	// Index is kept in step with the vector position so each child knows where it sits
	    	// after sorting.
	    	ei.Index = j;
	    	ej.Index = i;
	    	Children.setElementAt(ej, i);
	    	Children.setElementAt(ei, j);
    	} catch (Exception ex) {}
    }

    /**
     * The pivot starts in the end slot m. For ascending order, i moves right past elements not
     * greater than the pivot, the first larger one is swapped into m, and the pivot moves to i. j
     * then moves left past larger elements, the first not-greater one is swapped with the pivot,
     * and the pivot moves to j. The loop ends when i meets j, leaving the pivot in its final slot,
     * and both sides are sorted recursively; descending mirrors the comparisons.
     */
    private synchronized void qSort(int start, int end, boolean ascending) throws Exception
    {
        int i = start, j = end;
        int m = end;

        // A range of zero or one element ends the recursion.
        if (start < end) {
            while (i < j) {
                if ( ascending) {
	        		while (compare(i, m) <= 0 && i < m) {
	                    i++;
	        		}
	                if (i < m) {
	                    swap(i,m);
	                    m = i; //Change the other end
	                }
	        		while (compare(j, m) > 0 && j > m) {
	        			j--;
	        		}
	        		if (m < j) {
	        			swap(m, j);
	        			m = j; //the pivot moved to j
	        		}
                } else {
	        		while (compare(i, m) >= 0 && i < m) {
	        			i++;
	        		}
	        		if (i < m) {
	            		swap(i,m);
	            	    m = i; //Change the other end
	            	 }
	        		while (compare(j, m) < 0 && j > m) {
	        			j--;
	        		}
	        		if (m < j) {
	            		swap(m,j);
	            		m = j; //the pivot moved to j
	            	}
                }
    
        	}
        	qSort(start, m - 1, ascending );
        	qSort(m + 1, end, ascending );
        }
    }

	public void setFields(String fieldsXml) {
		// The map is cleared before parsing, so on this path no override values are found and each
		// field keeps the value from the XML.
		if(NameValues==null) 
			NameValues = new Hashtable<String,String>();
		else
			NameValues.clear();
		setFields(fieldsXml, NameValues);
	}
	public void setFields(String fieldsXml, Hashtable<String, String> nameValues) {
		try {
			_fieldsXML = fieldsXml;
			// getBytes uses the platform default charset, and the parser reads those bytes.
			ByteArrayInputStream bis = new ByteArrayInputStream(_fieldsXML.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document dom = db.parse(bis);
			// getElementsByTagName matches F elements at any depth under the root, in document
			// order.
			NodeList nl = dom.getDocumentElement().getElementsByTagName("F");
			if (nl != null) {
				// Existing children are dropped only after the XML has parsed; a parse error is
				// logged and the old children stay.
				Children.removeAllElements();
				int len = nl.getLength();
				for (int i = 0; i < len; i++) {
					Element field = (Element)nl.item(i);
					D2LinkItem d = setField(field, nameValues);
					// A field whose conversion threw comes back null and is skipped.
					if (d != null) {
						Children.add(d);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("setFields", ex.toString());
		}
	}
	
	/**
	 * Builds one child from an F element: n is the name, d the raw type, v the entity-encoded
	 * value and l the maximum length.
	 */
	private D2LinkItem setField(Element field, Hashtable<String, String> nameValues) {
		D2LinkItem ret = null;
		try {
			String name = field.getAttribute("n");
			String sType = field.getAttribute("d");
			String value = D2LinkItem.decodeSpecials(field.getAttribute("v"));
			int fieldType = D2LinkItem.TEXT;
			int length=10;
			try {
				// A missing l attribute yields an empty string, so parseInt throws and length
				// stays 10.
				length = Integer.parseInt(field.getAttribute("l"));
			} catch (Exception ex) {}
			
			// The first match wins and an unrecognised type stays TEXT. The name check for
			// "signature" is reached only when d matched none of the earlier types.
			if (sType.equalsIgnoreCase("label")) {
				fieldType = D2LinkItem.LABEL;
			} else if (sType.equalsIgnoreCase("hidden")) {
				fieldType = D2LinkItem.HIDDEN;
			} else if ( sType.equalsIgnoreCase("y/n") || sType.equalsIgnoreCase("radio")) {
				fieldType = D2LinkItem.RADIO;
			} else if (sType.equalsIgnoreCase("date")) {
				fieldType = D2LinkItem.DATE;
			} else if (sType.equalsIgnoreCase("time")) {
				fieldType = D2LinkItem.TIME;
			} else if (sType.equalsIgnoreCase("datetime")) {
				fieldType = D2LinkItem.DATE_TIME;
			} else if (sType.equalsIgnoreCase("nl")) {
				fieldType = D2LinkItem.NL;
			} else if (sType.equalsIgnoreCase("nlro")) {
				fieldType = D2LinkItem.NLRO;
			} else if ( sType.equalsIgnoreCase("signature") || name.equalsIgnoreCase("signature") ) {
				fieldType = D2LinkItem.SIGNATURE;
			} else if (sType.equalsIgnoreCase("itemlist")) {
				fieldType = D2LinkItem.ITEMLIST;
			} else if (sType.equalsIgnoreCase("select")) {
				fieldType = D2LinkItem.POPUP;
			} else if (sType.equalsIgnoreCase("checkbox")) {
				fieldType = D2LinkItem.CHECKBOX;
			} else if (sType.equalsIgnoreCase("single")) {
				fieldType = D2LinkItem.SINGLE;
			} else if (sType.equalsIgnoreCase("multiple")) {
				fieldType = D2LinkItem.MULTIPLE;
			} else if (sType.equalsIgnoreCase("multiplechecked")) {
				fieldType = D2LinkItem.MULTIPLE_ALL;
			} else if (sType.equalsIgnoreCase("multiplepickup")) {
				fieldType = D2LinkItem.MULTIPLE_PICKUP;
			} else if (sType.equalsIgnoreCase("multipledrop")) {
				fieldType = D2LinkItem.MULTIPLE_DROP;
			} else if (sType.equalsIgnoreCase("attachment")) {
				fieldType = D2LinkItem.ATTACHMENT;
			} else if (sType.equalsIgnoreCase("camera")) {
				fieldType = D2LinkItem.CAMERA;
			} else if (sType.equalsIgnoreCase("selectvalue")) {
				fieldType = D2LinkItem.SELECT_VALUE;
			}
			
			// Names starting with "-" are forced to HIDDEN while D2LinkService.lateArrivalTime is
			// later than the current time.
			if(name.startsWith("-")  && D2LinkService.lateArrivalTime > System.currentTimeMillis()){
				fieldType = D2LinkItem.HIDDEN;
			}
			
			// Only TEXT, HIDDEN, DATE, TIME, DATE_TIME, NL and NLRO fields can take a value from
			// nameValues; choice, list and media fields keep the XML value.
			if (nameValues != null && fieldType != D2LinkItem.RADIO && fieldType != D2LinkItem.LABEL && fieldType != D2LinkItem.SIGNATURE
				&& fieldType != D2LinkItem.ITEMLIST && fieldType != D2LinkItem.POPUP && fieldType != D2LinkItem.CHECKBOX 
				&& fieldType != D2LinkItem.SINGLE && fieldType != D2LinkItem.MULTIPLE && fieldType != D2LinkItem.MULTIPLE_ALL 
				&& fieldType != D2LinkItem.MULTIPLE_PICKUP && fieldType != D2LinkItem.MULTIPLE_DROP
				&& fieldType != D2LinkItem.ATTACHMENT  && fieldType != D2LinkItem.CAMERA && fieldType != D2LinkItem.SELECT_VALUE) {
				// override value with user entered value
				String o = nameValues.get(name);
				if (o != null) {
					value = o;
				}
			}

			// The data type is derived from the raw d string independently of fieldType. So "nlro"
			// gives both NLRO and UNEDITABLE, and a field named "password" is masked whatever its
			// type.
			int dataType = EditBox.ANY;
			if ( sType.equalsIgnoreCase("number") || sType.equalsIgnoreCase("positive") || sType.equalsIgnoreCase("integer") ) {
				dataType = EditBox.NUMERIC_ONLY;
			} else if ( sType.equalsIgnoreCase("real") || sType.equalsIgnoreCase("float") || sType.equalsIgnoreCase("decimal")) {
				dataType = EditBox.DECIMAL;
			} else if ( sType.equalsIgnoreCase("phone"))  {
				dataType = EditBox.PHONENUMBER;
			} else if (sType.equalsIgnoreCase("uneditable") || sType.equalsIgnoreCase("nlro")) {
				dataType = EditBox.UNEDITABLE;
			} else if (sType.equalsIgnoreCase("password") || name.equalsIgnoreCase("password") ) {
				dataType = EditBox.PASSWORD;
			} else if (sType.equalsIgnoreCase("luhn10") ) {
				dataType = EditBox.LUHN10;
			}
			
			// Text holds the raw type string; each child sorts by value and gets ListType 3 and
			// status 0.
			ret = new D2LinkItem(name, value, sType, D2LinkItem.SORT_BY_VALUE, 3, fieldType, 0);
			ret.DataType = dataType;
			ret.Length = length;
		} catch (Exception ex) {
			Log.e("setField", ex.toString());
		}
		
		return ret;
	}

	public String getFieldsXML() {
		return _fieldsXML;
	}

	/**
	 * Null and empty strings are returned unchanged. Example: "a &lt; b &amp;amp; c" becomes "a <
	 * b & c".
	 */
	public static String decodeSpecials(String s) {
		if (s != null && s.length() > 0) {
			for (int i=0; i<specials.length; i++) {
				s = s.replaceAll(specials[i], cospecials[i]);
			}
		}
		return s;
	}
	
	public static String encodeSpecials(String s) {
		// The default start index 7 covers the table from the newline entry down to "&gt;",
		// leaving out the last two entries.
		return encodeSpecials( s,  7);
	}
	public static String encodeSpecials(String s, int startIndex) {
		if (s != null && s.length() > 0) {
			// Walks the table from startIndex down to 0, skipping entry 2, whose plain side "&" is
			// also handled by entry 3.
			for (int i = startIndex; i >=0 ; i--) {
				if(i!=2){
  					s = s.replaceAll(cospecials[i], specials[i]);
				}
			}
			 final StringBuffer sb = new StringBuffer();
			    for (int i = 0; i < s.length(); i++) {
			      final char c = s.charAt(i);
			      if (c > 0x7f) {
			        sb.append("\\u");
			        String hex = Integer.toHexString(c);
			        while(hex.length()<4)
			        	hex= "0"+hex;
			        sb.append(hex);
			      } else {
			        sb.append(c);
			      }
			    }
			    s= sb.toString();
		}
		
		return s;
	}
	
}
