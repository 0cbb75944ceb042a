/*
 * Stores and reads the app's settings, forms, messages, schedules, outbox, positions,
 * acknowledgements and log in one SQLite database, opened once in the constructor through a nested
 * SQLiteOpenHelper. The helper creates all seven tables on first use and drops and recreates them
 * whenever the version changes. Write methods run their one statement inside their own transaction
 * and return a boolean, logging exceptions instead of throwing them. Read methods open a cursor,
 * copy rows into arrays, lists or D2LinkItem trees, and close the cursor in a finally block. The
 * tree builders turn sorted rows into parent nodes by watching for a change in a grouping column.
 * Every method uses the single _db handle, so close() belongs after all other calls.
 */
package com.weldarex.d2link;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class SQLManager {
	/**
	 * Kept only to hand to the helper in the constructor; no other method reads it.
	 */
	private Context _context = null;
	private DBOpenHelper _dbOpener = null;
	/**
	 * Stays null if the constructor fails to open the database.
	 */
	private SQLiteDatabase _db = null;
	
	/**
	 * getWritableDatabase runs the helper's onCreate on first use or onUpgrade after a version
	 * change, so tables are built here; a failure is only logged.
	 */
	public SQLManager(Context context) {
		_context = context;
		try {
			_dbOpener = new DBOpenHelper(_context);
			_db = _dbOpener.getWritableDatabase();
		}
		catch (SQLiteException e) {
			Log.e("SQLManager", e.toString());
		}
	}
	
	/**
	 * Exceptions here, including a null _db, are logged rather than rethrown.
	 */
	public void close() {
		try {
			_db.close();
		}
		catch (Exception e) {
			Log.e("SQLManager:close", e.toString());
		}
	}
	
	/**
	 * Groups several changes, as an export does: they are kept only if setTransactionSuccessful
	 * is called before endTransaction. Unlike the other methods, these three throw on failure.
	 */
	public void beginTransaction() {
		_db.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		_db.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		_db.endTransaction();
	}
	
	/**
	 * where is raw SQL with no bound arguments; "1" counts every row, for example
	 * getCount("forms", "1"). COUNT always yields one row holding the total; any error returns 0.
	 */
	public int getCount(String table, String where) {
		Cursor c = null;
		int ret = 0;
		
		try {
			c = _db.query(table, new String[] { "COUNT(id)" }, where, null, null, null, null);
			if (c.getCount() > 0 && c.moveToFirst()) {
				ret = c.getInt(0);
			}
		}
		catch (SQLiteException e) {
			ret = 0;
			Log.e("getCount", e.toString());
		}
		catch (Exception e) {
			ret = 0;
			Log.e("getCount", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Counts distinct wid values among type 2 rows, so it counts groups rather than rows: three
	 * rows with wid A and two with wid B give 2.
	 */
	public int getScheduleCount() {
		Cursor c = null;
		int ret = 0;
		
		try {
			c = _db.query("messages", new String[] { "DISTINCT wid" }, "type=2", null, null, null, null);
			ret = c.getCount(); // just return the matches
		}
		catch (SQLiteException e) {
			ret = 0;
			Log.e("getScheduleCount", e.toString());
		}
		catch (Exception e) {
			ret = 0;
			Log.e("getScheduleCount", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Builds an HTML fragment for display. The size is whole kilobytes by integer division, so a
	 * 5000-byte file shows 4 kb, and the Inbox count covers every type other than 2.
	 */
	public String getDBInfo() {
		File f;
		String ret = "";
		
		try { 
			f = new File("/data/data/com.weldarex.d2link/databases/", DBOpenHelper.DATABASE_NAME);
			ret = "<b>Database Size:</b> " + (f.length() / 1024L) + " kb" +
				  "<br/>Inbox: " + getCount("messages", "type<>2") + " records" +
				  "<br/>Schedules: " + getCount("messages", "type=2") + " records" +
				  "<br/>Forms: " + getCount("forms", "1") + " records";
			// The outbox, positions and acks counts are added only while the service's debugging
			// flag is set.
			if (D2LinkService.debugging) {
				ret += "<br/>Outbox: " + getCount("outbox", "1") +  " records" +
				   	   "<br/>Positions: " + getCount("positions", "1") +  " records" +
				   	   "<br/>Acks: " + getCount("acks", "1") +  " records";
			}
		}
		catch (SQLiteException e) {
			Log.e("getForm", e.toString());
		}
		catch (Exception e) { 
			ret = null;
			Log.e("getForm", e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Sets cols[i] to values[i] on the row whose id matches; values needs at least cols.length
	 * entries. With orInsert it acts as an upsert: when no row matched, it inserts one with this
	 * id and the same columns. It returns true if a row was changed or inserted, and false after
	 * any exception.
	 */
	public boolean update(String table, String id, String[] cols, String[] values, boolean orInsert) {
		boolean ret = false;
		int i;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { id };
			ContentValues cvs = new ContentValues();
			for (i = 0; i < cols.length; i++)
				cvs.put(cols[i], values[i]);
			if (_db.update(table, cvs, "id=?", whereArgs) > 0)
				ret = true;
			else
				ret = false;
				
			// The insert runs only when the update changed nothing. It then rebuilds the values
			// with id added so the new row gets the requested key.
			if (!ret && orInsert) {
				cvs.clear();
				cvs.put("id", id);
				for (i = 0; i < cols.length; i++)
					cvs.put(cols[i], values[i]);
				if (_db.insert(table, null, cvs) > -1)
					ret = true;
				else
					ret = false;
			}
			
			// Success is marked only after both steps, so an exception in either one rolls the
			// whole change back at endTransaction.
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("update", table + ":" +  se.toString());
		}
		catch (Exception e) {
			Log.e("update", table + ":" +  e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Matches on id and type together, because the acks table has no primary key and the same id
	 * can appear with different types. Returns true only if some row changed.
	 */
	public boolean updateAckStatus(String id, int type, int status) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { id, String.valueOf(type) };
			ContentValues cvs = new ContentValues();
			cvs.put("status", status);
			
			if (_db.update("acks", cvs, "id=? AND type=?", whereArgs) > 0)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			Log.e("updateAckStatus", e.toString());
		}
		catch (Exception e) {
			Log.e("updateAckStatus", e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * The id is bound as an argument. Returns false both when no row has that id and when the
	 * statement fails.
	 */
	public boolean updateStatus(String table, String id, int status) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { id };
			ContentValues cvs = new ContentValues();
			cvs.put("status", status);
			
			if (_db.update(table, cvs, "id=?", whereArgs) > 0)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("updateStatus", table + ":" + se.toString());
		}
		catch (Exception e) {
			Log.e("updateStatus", table + ":" + e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	public boolean updateType(String table, String id, int type) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { id };
			ContentValues cvs = new ContentValues();
			cvs.put("type", type);
			
			if (_db.update(table, cvs, "id=?", whereArgs) > 0)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("updateType", table + ":" + se.toString());
		}
		catch (Exception e) {
			Log.e("updateType", table + ":" + e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Changes the type of every messages row in group gid at once; true if at least one row
	 * changed.
	 */
	public boolean updateGroupType(String gid, int type) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { gid };
			ContentValues cvs = new ContentValues();
			cvs.put("type", type);
			
			if (_db.update("messages", cvs, "gid=?", whereArgs) > 0)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			Log.e("updateGroupStatus", e.toString());
		}
		catch (Exception e) {
			Log.e("updateGroupStatus", e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * Moves every row of the table whose status equals fromStatus to toStatus; returns false when
	 * no row had fromStatus.
	 */
	public boolean updateAllStatus(String table, int fromStatus, int toStatus) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { String.valueOf(fromStatus) };
			ContentValues cvs = new ContentValues();
			cvs.put("status", toStatus);
			
			if (_db.update(table, cvs, "status=?", whereArgs) > 0)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("updateAllStatus", table + ":" + se.toString());
		}
		catch (Exception e) {
			Log.e("updateAllStatus", table + ":" + e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * cols and values are parallel arrays. SQLiteDatabase.insert returns -1 on failure and the new
	 * row id otherwise, hence the > -1 test.
	 */
	public boolean insert(String table, String[] cols, String[] values) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			ContentValues cvs = new ContentValues();
			for (int i = 0; i < cols.length; i++)
				cvs.put(cols[i], values[i]);
			if (_db.insert(table, null, cvs) > -1)
				ret = true;
			else
				ret = false;
			
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("insert", table + ":" + se.toString());	
		}
		catch (Exception e) {
			Log.e("insert", table + ":" + e.toString());	
		} 
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * delete reports the number of rows removed, zero or more, so this returns true whenever the
	 * statement runs, even if no row had that id.
	 */
	public boolean delete(String table, String id) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { id };
			if (_db.delete(table, "id=?", whereArgs) > -1)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("delete", table + ":" + se.toString());
		}
		catch (Exception e) {
			Log.e("delete", table + ":" + e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * where is raw SQL whose ? placeholders are filled from args, in order; args may be null when
	 * there are no placeholders.
	 */
	public boolean deleteWhere(String table, String where, String[] args) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			if (_db.delete(table, where, args) > -1)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("deleteWhere", table + ":" + se.toString());
		}
		catch (Exception e) {
			Log.e("deleteWhere", table + ":" + e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	public boolean deleteAll(String table) {
		// The clause "1" is true for every row, so the whole table is emptied while the table
		// itself remains.
		return deleteWhere(table, "1", null);
	}
	
	/**
	 * Deletes every row with the given status and, as in delete, reports true whenever the
	 * statement runs.
	 */
	public boolean deleteByStatus(String table, int status) {
		boolean ret = false;
		
		_db.beginTransaction();
		try {
			String[] whereArgs = new String[] { String.valueOf(status) };
			if (_db.delete(table, "status=?", whereArgs) >= 0)
				ret = true;
			else
				ret = false;
			_db.setTransactionSuccessful();
		}
		catch (SQLiteException se) {
			Log.e("deleteByStatus", table + ":" + se.toString());
		}
		catch (Exception e) {
			Log.e("deleteByStatus", table + ":" + e.toString());
		}
		finally {
			_db.endTransaction();
		}
		return ret;
	}
	
	/**
	 * New acks always start at status 1, which is the status getAcks selects. The type is passed
	 * as text and stored in the INTEGER column by SQLite's type affinity.
	 */
	public boolean createAck(int type, String msgId, String dtCreated) {
		boolean ret = false;
		
		try {
			String cols[] = new String[] { "id", "type", "status", "dtcreated" };
			String values[] = new String[] { msgId, String.valueOf(type), "1", dtCreated };
			ret = insert("acks", cols, values);
		}
		catch (Exception e) {
			ret = false;
			Log.e("createAck", e.toString());
		}
		return ret;
	}
	
	/**
	 * Stamps the entry with the service's current date-time string. A null content makes toString
	 * throw; that is logged and false is returned.
	 */
	public boolean addLog(String title, Object content) {
		boolean ret = false;
		
		try {
			String cols[] = new String[] { "dtcreated", "title", "content" };
			String values[] = new String[] { "", "", "" };
			values[0] = D2LinkService.getDTString(true, false);
			values[1] = title;
			values[2] = content.toString();
			ret = insert("log", cols, values);
		}
		catch (Exception e) {
			ret = false;
			Log.e("addLog", e.toString());
		}
		return ret;
	}
	
	/**
	 * Returns [dtcreated, title, content] rows ordered by dtcreated, or null when the table is
	 * empty or a query error occurs.
	 */
	public ArrayList<String[]> getLog(int limit) {
		Cursor c = null;
		ArrayList<String[]> ret = null;
		String[] items;
		
		try {
			int cnt, i;
			String sort = "dtcreated";
			// The LIMIT is appended to the orderBy string, which SQLite reads after ORDER BY; a
			// limit of 0 or less returns all rows, and getLog() uses 100.
			if (limit > 0)
				sort += " LIMIT " + limit;
			c = _db.query("log", new String[] { "dtcreated", "title", "content" }, "1", null, null, null, sort);
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				ret = new ArrayList<String[]>();
				for (i = 0; i < cnt; i++) {
					items = new String[] { c.getString(0), c.getString(1), c.getString(2) };
					ret.add(items);
					c.moveToNext();
				}
			}
		}
		catch (SQLiteException e) {
			Log.e("getLog", e.toString());
		}
		catch (Exception e) {
			ret = null;
			Log.e("getLog", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	public ArrayList<String[]> getLog() {
		return getLog(100);
	}
	
	/**
	 * Returns the value column for that id, or null when the id is absent or the query fails.
	 */
	public String getSetting(String id) {
		Cursor c = null; 
		String ret = null;
		
		try {
			String[] selectionArgs = new String[] { id };
			c = _db.query("settings", new String[] { "value" }, "id=?", selectionArgs, null, null, null);
			if (c.getCount() > 0 && c.moveToFirst())
				ret = c.getString(0);
		}
		catch (SQLiteException e) {
			ret = null;
			Log.e("getSetting", e.toString());
		}
		catch (Exception e) {
			ret = null;
			Log.e("getSetting", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Returns an empty list when nothing matches and null on error.
	 */
	public ArrayList<String> getAttachments() {
		Cursor c = null; 
		ArrayList<String> ret = new ArrayList<String>();
		int cnt, i;
		
		try {
			// In LIKE, _ matches any one character and % any run of characters, so ids such as
			// att_1 and attXlogo both match.
			String[] selectionArgs = new String[] { "att_%" };
			c = _db.query("settings", new String[] { "value" }, "id LIKE ?", selectionArgs, null, null, null);
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				for (i = 0; i < cnt; i++) {
					ret.add(c.getString(0));
					c.moveToNext();
				}
			}
		}
		catch (SQLiteException e) {
			ret = null;
			Log.e("getAttachments", e.toString());
		}
		catch (Exception e) {
			ret = null;
			Log.e("getAttachments", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Returns pending acks of one type, those with status 1, as [dtcreated, id] pairs. They are
	 * ordered by dtcreated and then id, capped by limit the same way as getLog, and null when
	 * there are none.
	 */
	public String[][] getAcks(int type, int limit) {
		Cursor c = null; 
		String[][] ret = null;
		
		try {
			int cnt, i;
			String[] selectionArgs = new String[] { String.valueOf(type) };
			String sort = "dtcreated,id";
			if (limit > 0)
				sort += " LIMIT " + limit;
			c = _db.query("acks", new String[] { "dtcreated", "id" }, "status=1 AND type=?", selectionArgs, null, null, sort);
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				ret = new String[cnt][2];
				for (i = 0; i < cnt; i++) {
					ret[i][0] = c.getString(0);
					ret[i][1] = c.getString(1);
					c.moveToNext();
				}
			}
		}
		catch (SQLiteException e) {
			Log.e("getAcks", e.toString());
		}
		catch (Exception e) {
			ret = null;
			Log.e("getAcks", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	public String[][] getAcks(int type) {
		return getAcks(type, 100);
	}
	
	/**
	 * Reads status 1 positions in systime order, up to limit. Each row is [date and time joined
	 * with -00:00 appended, latitude, longitude, speed, id, info].
	 */
	public String[][] getPositions(int limit) {
		Cursor c = null; 
		String [][] ret = null;
		
		try {
			int cnt, i;
			String[] selectionArgs = new String[] { "1" };
			String sort = "systime";
			if (limit > 0)
				sort += " LIMIT " + limit;
			c = _db.query("positions", new String[] { "date", "time", "latitude", "longitude", "speed", "id", "info" }, "status=?", selectionArgs, null, null, sort);
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				ret = new String[cnt][6];
				for (i = 0; i < cnt; i++) {
					// Column indices here follow the seven-column projection above, not the
					// six-slot output row, so output slot 4 holds the id from cursor column 5.
					ret[i][0] = c.getString(0) + c.getString(1) + "-00:00";
					ret[i][1] = c.getString(2);
					ret[i][2] = c.getString(3);
					ret[i][3] = c.getString(4);
					ret[i][4] = String.valueOf(c.getInt(5));
					ret[i][5] = c.getString(6);
					c.moveToNext();
				}
			}
		}
		catch (SQLiteException e) {
			Log.e("getPositions", e.toString());
		}
		catch (Exception e) {
			ret = null;
			Log.e("getPositions", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	public String[][] getPositions() {
		return getPositions(100);
	}
	
	/**
	 * The same where clause is applied to both outbox and positions, so it can only name columns
	 * the two tables share, such as id or status. Outbox rows become [dtcreated, subject] and
	 * position rows become [date+time, "Position Report"]. The merged list is sorted newest first,
	 * and null is returned when neither query finds rows.
	 */
	public ArrayList<String[]> getList(String where) {
		Cursor c = null; 
		ArrayList<String[]> ret = null;
		
		try {
			int cnt, i;
			String[] itm;
			
			c = _db.query("outbox", new String[] { "dtcreated", "subject" }, where, null, null, null, "dtcreated DESC");
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				ret = new ArrayList<String[]>();
				for (i = 0; i < cnt; i++) {
					itm = new String[] { c.getString(0), c.getString(1) };
					ret.add(itm);
					c.moveToNext();
				}
			}
			
			// The first cursor is closed before the variable is reused, so the finally block only
			// has to close the second one.
			c.close();
			c = null;
			c = _db.query("positions", new String[] { "date", "time" }, where, null, null, null, "id DESC");
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				if (ret == null)
					ret = new ArrayList<String[]>();
				for (i = 0; i < cnt; i++) {
					itm = new String[] { c.getString(0) + c.getString(1), "Position Report" };
					ret.add(itm);
					c.moveToNext();
				}
			}
			
			// The sort compares the first elements as plain text, so outbox and position
			// timestamps interleave correctly only when both formats order alike as strings.
			if (ret != null)
				Collections.sort(ret, new IDComparator());
		}
		catch (SQLiteException e) {
			Log.e("getList", e.toString());
		}
		catch (Exception e) {
			Log.e("getList", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Builds a two-level tree: root, then one node per upper-cased folder, then one item per form.
	 * With isAll false, forms whose folder is empty are left out. Rows are sorted by folder, so
	 * forms of one folder arrive together.
	 */
	public D2LinkItem getFormList(boolean isAll) {
		Cursor c = null;
		D2LinkItem dForms = new D2LinkItem();
		
		try {
			int cnt, i;
			D2LinkItem df = null, di;
			String folder, nfolder;

			if (isAll)
				c = _db.query("forms", new String[] { "id", "name", "folder" }, null, null, null, null, "folder, id");
			else
				c = _db.query("forms", new String[] { "id", "name", "folder" }, "folder <> ''", null, null, null, "folder, id");
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				folder = ".";
				for (i = 0; i < cnt; i++) {
					// A NULL folder makes toUpperCase throw; the exception is logged and the tree
					// built so far is returned.
					nfolder = c.getString(2).toUpperCase();
					if (!nfolder.equals(folder)) {
						df = new D2LinkItem();
						folder = nfolder;
						df.Key = folder;
						df.Value = folder;
						df.Text = folder;
						dForms.Children.addElement(df);
					}
					if (df != null) {
						di = new D2LinkItem();
						di.Key = c.getString(0);
						// The item keeps the folder in its original case, while the folder node's
						// Key, Value and Text use the upper-cased form.
						di.Value = c.getString( 2);
						di.Text = c.getString(1);
						di.Parent = df;
						df.Children.addElement(di);
					}
					c.moveToNext();
				}
			}
		}
		catch (SQLiteException e) {
			Log.e("getFormList", e.toString());
		}
		catch (Exception e) {
			Log.e("getFormList", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return dForms;
	}
	
	/**
	 * Returns the form's id as Key, its version in messagesIDs and its name as Text, or null when
	 * no form has that id.
	 */
	public D2LinkItem getForm(String id) {
		Cursor c = null; 
		D2LinkItem ret = null;
		
		try {
			String[] selectionArgs = new String[] { id };
			c = _db.query("forms", new String[] { "version", "name" }, "id=?", selectionArgs, null, null, null);
			if (c.getCount() > 0 && c.moveToFirst()) {
				ret = new D2LinkItem();
				ret.Key = id;
				ret.messagesIDs = c.getString(0);
				ret.Text = c.getString(1);
				ret.SortBy = D2LinkItem.SORT_BY_KEY;
			}
		}
		catch (SQLiteException e) {
			Log.e("getForm", e.toString());
		}
		catch (Exception e) {
			ret = null;
			Log.e("getForm", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Reads the fields column of the row with this id from any table that has one, such as forms
	 * or messages; null when absent.
	 */
	public String getFieldsXML(String table, String id) {
		Cursor c = null;
		String ret = null;
		
		try {
			String[] selectionArgs = new String[] { id };
			c = _db.query(table, new String[] { "fields" }, "id=?", selectionArgs, null, null, null);
			if (c.getCount() > 0 && c.moveToFirst()) 
				ret = c.getString(0);
		}
		catch (SQLiteException e) {
			ret = null;
			Log.e("getFieldsXML", e.toString());
		}
		catch (Exception e) {
			ret = null;
			Log.e("getFieldsXML", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Selects type 1 rows plus type above 2 rows with a non-empty greplyformid; LENGTH of NULL is
	 * NULL, so rows with a NULL greplyformid are excluded. Each change of gid starts a group node
	 * that takes its type, gtext and greplyformid from that group's first row. Each row then
	 * becomes a child with id, htext, ptext, status and replyformid.
	 */
	public D2LinkItem getInboxList() {
		Cursor c = null;
		D2LinkItem dInbox = new D2LinkItem();
		
		dInbox.Key = "Inbox";
		dInbox.Text = "All Inbox Messages";
		try {
			int cnt, i;
			String gid, ngid;
			D2LinkItem ds = null, di;
			
			// Sorting on gid after gtext keeps a group's rows together only when they share the
			// same gtext.
			c = _db.query("messages", new String[] { "id", "type", "status", "gid", "greplyformid", "replyformid", "gtext", "htext", "ptext" },
						  "(type=1) OR (type>2 AND LENGTH(greplyformid) > 0)", null, null, null, "gtext DESC, gid, wid");
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				gid = "";
				for (i = 0; i < cnt; i++) {
					ngid = c.getString( 3);
					if (!ngid.equals(gid)) {
						ds = new D2LinkItem();
						gid = ngid;
						ds.Key = gid;
						ds.ListType = c.getInt(1);
						ds.Text = c.getString(6);
						ds.replyFormID = c.getString(4);
						dInbox.Children.addElement(ds);
					}
					if (ds != null) {
						di = new D2LinkItem();
						di.Key = c.getString(0);
						di.ListType = c.getInt(1);
						di.Value = c.getString(8);
						di.Text = c.getString(7);
						di.Status = c.getInt(2);
						di.replyFormID = c.getString(5);
						di.Parent = ds;
						ds.Children.addElement(di);
					}
					c.moveToNext();
				}
			}
		}
		catch (SQLiteException e) {
			Log.e("getSchedules", e.toString());
		}
		catch (Exception e) {
			Log.e("getSchedules", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return dInbox;
	}
	
	/**
	 * Groups type 2 rows into one node per wid, ordered by wsort, wid and esort. A group reports
	 * complete unless any of its stops is not complete. The stop statuses shown here are adjusted
	 * in the returned tree only; the database is not written.
	 */
	public D2LinkItem getSchedules() {
		Cursor c = null;
		D2LinkItem dSchedules = new D2LinkItem();
		
		dSchedules.Key = "Schedules";
		dSchedules.Text = "All Schedules";
		try {
			// Group the schedule entries by wid
			int cnt, i;
			String wid, nwid;
			boolean foundStop = false;
			D2LinkItem ds = null, di = null;
			
			c = _db.query("messages", new String[] { "id", "status", "wid", "replyformid", "wsort", "esort", "htext", "etext", "ptext" , "msgid" },
						  "type=2", null, null, null, "wsort, wid, esort");
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				wid = "";
				for (i = 0; i < cnt; i++) {
					nwid = c.getString(2);
					if (!nwid.equals(wid)) {
						ds = new D2LinkItem();
						wid = nwid;
						ds.Key = wid;
						ds.Value = c.getString(4);
						ds.Text = c.getString(6);
						dSchedules.Children.addElement(ds);
						// Each group starts as complete and is switched to new below as soon as
						// one of its stops is not complete.
						ds.Status = D2LinkItem.STATUS_COMPLETE;
					}
					if (ds != null) {
						di = new D2LinkItem();
						di.Key = c.getString(0);
						di.Value = c.getString(8);
						di.Text = c.getString(7);
						di.Status = c.getInt(1);
						di.ListType = 2;
						di.replyFormID = c.getString( 3);
						di.messagesIDs = c.getString(9);
						di.Parent = ds;
						ds.Children.addElement(di);
						if (di.Status != D2LinkItem.STATUS_COMPLETE) {
							ds.Status = D2LinkItem.STATUS_NEW; // This schedule still has outstanding stops
							// foundStop is declared once for the whole loop, so in sequential mode
							// only the first outstanding stop across all schedules is targeted, in
							// sort order.
							if (D2LinkService.isSequential && !foundStop) {
								foundStop = true;
								if (di.Status == D2LinkItem.STATUS_NEW) // If its not already targeted, target it now.
									di.Status = D2LinkItem.STATUS_OPEN;
							}
						}
					}
					c.moveToNext();
				}
			}
		}
		catch (SQLiteException e) {
			Log.e("getSchedules", e.toString());
		}
		catch (Exception e) {
			Log.e("getSchedules", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return dSchedules;
	}
	
	/**
	 * Returns the first type 2 row, in the same wsort, wid, esort order as getSchedules, whose
	 * status is below 3 or equal to 9; null when there is none. LIMIT 1 rides on the orderBy
	 * string.
	 */
	public D2LinkItem getNextStop() {
		Cursor c = null; 
		D2LinkItem nextStop = null;
		
		try {
			int cnt;
			c = _db.query("messages", new String[] { "id", "status", "wid", "replyformid", "wsort", "esort", "htext", "etext", "ptext", "fields", "msgid" },
						  "type=2 AND (status < 3 OR status = 9)", null, null, null, "wsort, wid, esort LIMIT 1");
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				nextStop = new D2LinkItem();
				nextStop.Key = c.getString(0);
				nextStop.Status = c.getInt(1);
				// The parent is a bare item carrying only the wid as Key, not the full schedule
				// node.
				nextStop.Parent = new D2LinkItem();
				nextStop.Parent.Key = c.getString(2);
				nextStop.replyFormID = c.getString(3);
				nextStop.Text = c.getString(7);
				nextStop.Value = c.getString(8);
				nextStop.setFields(c.getString(9), null); 
				// NameValues maps each child's Key to its Value, taken from whatever children the
				// item holds after setFields has run.
				nextStop.NameValues = new Hashtable<String, String>();
				for (D2LinkItem field : nextStop.Children) {
					nextStop.NameValues.put(field.Key, field.Value);					
				}
				nextStop.messagesIDs = c.getString( 10);
				nextStop.ListType = 2;
			}
		}
		catch (SQLiteException e) {
			Log.e("getNextStop", e.toString());
		}
		catch (Exception e) {
			Log.e("getNextStop", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return nextStop;
	}
	
	/**
	 * Returns -1 when no message has that id or the query fails, which callers can tell apart from
	 * a stored status.
	 */
	public int getMessageStatus(String id) {
		Cursor c = null; 
		int ret = -1;
		
		try {
			int cnt;
			String[] selectionArgs = new String[] { id };
			c = _db.query("messages", new String[] { "status" }, "id=?", selectionArgs, null, null, null);
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst())
				ret = c.getInt(0);
		}
		catch (SQLiteException e) {
			ret = -1;
			Log.e("getMessageStatus", e.toString());
		}
		catch (Exception e) {
			ret = -1;
			Log.e("getMessageStatus", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return ret;
	}
	
	/**
	 * Lists outbox rows with status 1 in id order, each keyed by its integer id as text and
	 * holding the message. The root's Value is the row count as text, for example "3", and "0"
	 * when there are none.
	 */
	public D2LinkItem getOutboxMessages() {
		Cursor c = null;
		D2LinkItem dOutbox = new D2LinkItem();
		
		try {
			int cnt, i;
			D2LinkItem di;
			
			dOutbox.Key = "Outbox";
			dOutbox.Text = "Outbox";
			c = _db.query("outbox", new String[] {  "id", "message" }, "status=1", null, null, null, "id");
			cnt = c.getCount();
			if (cnt > 0 && c.moveToFirst()) {
				for (i = 0; i < cnt; i++) {
					di = new D2LinkItem();
					di.Key = String.valueOf(c.getInt( 0));
					di.Value = c.getString(1);
					di.Status = 1;
					dOutbox.Children.addElement(di);
					c.moveToNext();
				}
			}
			// Set only after the query succeeds; on an exception the root's Value is left as it
			// was created.
			dOutbox.Value = String.valueOf(cnt);
		}
		catch (SQLiteException e) {
			Log.e("getOutboxMessages", e.toString());
		}
		catch (Exception e) {
			Log.e("getOutboxMessages", e.toString());
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return dOutbox;
	}

	/**
	 * Deletes files in the external storage download folder whose names start with d2link and end
	 * with .apk, only when that storage is mounted.
	 */
	public void deleteApk() {
		 try {
			 String durl;
			 File df, flist[];
			 
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				durl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
				df = new File(durl);
				flist = df.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.startsWith("d2link") && name.endsWith(".apk");
						}
					});
				// When the folder does not exist, listFiles returns null and the resulting
				// exception is caught by the empty handler, so nothing is deleted.
				for(File f: flist) {
					f.delete();
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	// Sorts by the first column, newest first
	class IDComparator implements Comparator<String[]> {
	    @Override
	    public int compare(String[] left, String[] right) {
	        // Arguments are compared in reverse, so ["b"] sorts before ["a"]. The comparison is
	        // plain string order, so "9" sorts before "10".
	        return right[0].compareTo(left[0]);
	    }
	}
	
	/**
	 * Creates the schema on first open and rebuilds it on any version change. SQLiteOpenHelper
	 * calls these hooks from getWritableDatabase in the constructor.
	 */
	private static final class DBOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "d2link";
		/**
		 * Raising this number makes onUpgrade drop and recreate every table, so all stored rows
		 * are lost.
		 */
		private static final int DATABASE_VERSION = 2;

		public DBOpenHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tells the service the database was just created, so it can react to an empty store.
			D2LinkService.isFirstTime = true;
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			D2LinkService.isFirstTime = true;
			// There is no migration: the old tables are dropped before the new ones are created,
			// and the first-time flag is raised as for a fresh install.
			dropTables(db);
			createTables(db);
		}
		
		/**
		 * Left empty; the base class takes no action here, so opening an existing database does
		 * nothing extra.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
		}
		
		private void createTables(SQLiteDatabase db) {
			String createTable = "CREATE TABLE settings (id TEXT PRIMARY KEY," +
								             "value TEXT" +
								 			 ");";
			db.execSQL(createTable);
			createTable = "CREATE TABLE forms (id TEXT PRIMARY KEY," +
								  	  "version TEXT," +
								  	  "folder TEXT," + 
								  	  "name TEXT NOT NULL," +
								  	  "fields TEXT NOT NULL" +
	    				 			  ");";
			db.execSQL(createTable);
			
			// In this table, type 2 rows are schedule stops grouped by wid, and the other types
			// feed the inbox grouped by gid.
			createTable = "CREATE TABLE messages (id TEXT PRIMARY KEY," +
								      "type INTEGER," +
								      "status INTEGER," +
								      "gid TEXT," +
								      "wid TEXT," +
								      "greplyformid TEXT," +
								      "replyformid TEXT," +
								      "wsort TEXT," +
								      "esort TEXT," +
								      "gtext TEXT," +
								      "htext TEXT," +
								      "etext TEXT," +
								      "ptext TEXT," +
								      "fields TEXT NOT NULL," +
								 	  "msgid TEXT" +
									  ");";
			db.execSQL(createTable);
			
			// The AUTOINCREMENT id gives outbox rows their queue order in getOutboxMessages.
			createTable = "CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT," +
								    "status INTEGER NOT NULL," +
								    "type INTEGER NOT NULL," +
								    "dtcreated TEXT," + 
								    "subject TEXT," +
								    "message TEXT" +
							   	    ");";
			db.execSQL(createTable);
			
			createTable = "CREATE TABLE positions (id INTEGER PRIMARY KEY AUTOINCREMENT," +
								      "status INTEGER NOT NULL," +
								      "systime INTEGER NOT NULL," +
								      "date TEXT," +
								      "time TEXT," +
								      "latitude TEXT," +
								      "longitude TEXT," +
								      "speed INTEGER," +
								      "info TEXT" +
								 	  ");";
			db.execSQL(createTable);
			
			// This table has no primary key, so the same id may be stored more than once, and rows
			// are matched by id and type.
			createTable = "CREATE TABLE acks (id TEXT," +
								 "type INTEGER,"	+		  
							     "status INTEGER," +
							     "dtcreated TEXT" +
							 	 ");";
			db.execSQL(createTable);
			
			createTable = "CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT," +
					 	   		  "dtcreated TEXT," + 
					 	   		  "title TEXT," +
					 	   		  "content TEXT" +
					 	   		  ");";
			db.execSQL(createTable);
		}

		private void dropTables(SQLiteDatabase db) {
			String[] tables = new String[] { "settings", "forms", "messages", "outbox", "positions", "acks", "log" };
			for (String table : tables) {
				// Each drop has its own try block, so one failure does not stop the rest, and IF
				// EXISTS skips tables that were never created.
				try { db.execSQL("DROP TABLE IF EXISTS " + table); } catch (Exception e) { }
			}
			
		}
	}
}
