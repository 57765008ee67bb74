/*
 * Keeps a per-device, per-model list of recently watched channels in the favch table. saveCH and
 * updatefavch write through a private DBHelper on the same AT.db file and close it when done, so
 * the provider issues no change notification for those writes. The other methods go through the
 * ContentResolver and ATContentProvider, which does notify. getfavch reads the list back newest
 * first by watchtime, which is the order saveCH's trimming relies on.
 */
package com.brivolio.at.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivolio.at.db.ATContract.Favch;

import java.util.ArrayList;
import java.util.List;

/**
 * Operate ContentProvider to modify channel's info
 *
 */
public class CHService {
	private Context mContext;
	/**
	 * This helper instance is separate from the provider's own helper, but both open the same
	 * AT.db file.
	 */
	private  ATContentProvider.DBHelper dbHelper;
	 public CHService(Context context) {
		 dbHelper = new ATContentProvider.DBHelper(context);
		 mContext = context;
	}
	 
	 /**
	  * First trims the rows for this device and model to the five with the latest watch time, then
	  * removes their row for chnum, then inserts chnum with watchTime. A channel not already present
	  * therefore leaves six rows until the next trim.
	  */
	 public void saveCH(String chnum,int deviceid,int remoteid,int modelid,long watchTime){
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 // Deletes every row for this device and model whose ch is not among the chs of the five
		 // rows with the largest watchtime; with channels watched at times 1 to 6, the time-1
		 // channel goes.
		 String sql = "delete from "+Favch.TABLE_NAME+" where "+Favch.COLUMN_NAME_DEVICE_ID+"="+deviceid +" and "+Favch.COLUMN_NAME_MODEL_ID+"="+modelid
				 +" and "+ Favch.COLUMN_NAME_CH+" not in(select "+Favch.COLUMN_NAME_CH+" from "+Favch.TABLE_NAME+" where "
				 +Favch.COLUMN_NAME_DEVICE_ID+"="+deviceid +" and "+Favch.COLUMN_NAME_MODEL_ID
				 +"="+modelid+" order by "+Favch.COLUMN_NAME_WATCH_TIME+" desc limit 5)";
		 db.execSQL(sql);//keep only the five most recently watched channels
		 sql = "select * from " + Favch.TABLE_NAME +" where "+ Favch.COLUMN_NAME_CH+"=? and "
				 +Favch.COLUMN_NAME_DEVICE_ID+"=? and "+Favch.COLUMN_NAME_MODEL_ID+"=?";
		 // Only whether a matching row exists is used; the cursor stays open until the end of the
		 // method.
		 Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(chnum), String.valueOf(deviceid), String.valueOf(modelid) });
		 if(cursor.moveToNext()){//if the watchedch is in this device's and model's favourites
			 sql = "delete from " + Favch.TABLE_NAME +" where "+Favch.COLUMN_NAME_CH+"=? and "
					 +Favch.COLUMN_NAME_DEVICE_ID+"=? and "+Favch.COLUMN_NAME_MODEL_ID+"=?";
			
			 // Removes every row for this channel, device and model, so the insert below leaves
			 // exactly one row for it with the new time.
			 db.execSQL(sql, new Object[] { String.valueOf(chnum), deviceid, modelid });
		 }
		 //insert the watched channel with its watch time
		 sql = "insert into "+Favch.TABLE_NAME+" ("+Favch.COLUMN_NAME_CH+","+Favch.COLUMN_NAME_DEVICE_ID+","
				 +Favch.COLUMN_NAME_REMOTE_ID+","+Favch.COLUMN_NAME_MODEL_ID+","+Favch.COLUMN_NAME_WATCH_TIME
				 +") values(?,"+deviceid+","+remoteid+","+modelid+","+watchTime+")";
		 // Only chnum is bound; deviceid, remoteid, modelid and watchTime are written into the SQL
		 // text as numbers.
		 db.execSQL(sql, new Object[] { String.valueOf(chnum) });

		 cursor.close();
		 // Closes the database this helper opened; the next call reopens it through
		 // getWritableDatabase.
		 db.close();
	 }
	 
    public void updateCHwatchtime(String chnum,long time,int deviceid){
    	ContentValues values = new ContentValues();
    	values.put(Favch.COLUMN_NAME_WATCH_TIME, time);
    	// Matches on channel and device only, so rows for that channel under every model of the
    	// device get the new time.
    	mContext.getContentResolver().update(Favch.CONTENT_URI, values,
        		Favch.COLUMN_NAME_CH + " = ? AND "+Favch.COLUMN_NAME_DEVICE_ID+" = ?", 
        		new String[] { String.valueOf(chnum),String.valueOf(deviceid)});
    }
    
    public void updateCHnum(String chnum,String modchnum,int deviceid){
    	ContentValues values = new ContentValues();
    	values.put(Favch.COLUMN_NAME_CH, modchnum);
    	// Same scope as updateCHwatchtime: every row of the device whose ch equals chnum is
    	// renamed to modchnum, whatever its model.
    	mContext.getContentResolver().update(Favch.CONTENT_URI, values,
        		Favch.COLUMN_NAME_CH + " = ? AND "+Favch.COLUMN_NAME_DEVICE_ID+" = ?", 
        		new String[] { String.valueOf(chnum),String.valueOf(deviceid)});
    }
    
    public List<String> getfavch(int deviceid,int remoteid,int modelid){
    	List<String> list = new ArrayList<String>();
    	// Sorted by watchtime descending, so index 0 of the returned list is the most recently
    	// watched channel.
    	Cursor cursor = mContext.getContentResolver().query(Favch.CONTENT_URI, null,
				Favch.COLUMN_NAME_DEVICE_ID + " = ? AND "
						+ Favch.COLUMN_NAME_MODEL_ID + " = ?", new String[] {
						 String.valueOf(deviceid),String.valueOf(modelid)}, Favch.COLUMN_NAME_WATCH_TIME+" DESC");
    	while (cursor.moveToNext()) {
    		String reschnum = cursor.getString(cursor.getColumnIndex(Favch.COLUMN_NAME_CH));
    		list.add(reschnum);

    	}
    	cursor.close();
    	return list;
    }
    
    public void updatefavch(String favchoose,String chnumber,int deviceid,int modelid){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
		 // Trims to the six most recent channels for this device and model, one more than saveCH
		 // keeps, before renaming.
		 String sql = "delete from "+Favch.TABLE_NAME+" where "+Favch.COLUMN_NAME_DEVICE_ID+"="+deviceid +" and "+Favch.COLUMN_NAME_MODEL_ID+"="+modelid
				 +" and "+ Favch.COLUMN_NAME_CH+" not in(select "+Favch.COLUMN_NAME_CH+" from "+Favch.TABLE_NAME+" where "
				 +Favch.COLUMN_NAME_DEVICE_ID+"="+deviceid +" and "+Favch.COLUMN_NAME_MODEL_ID
				 +"="+modelid+" order by "+Favch.COLUMN_NAME_WATCH_TIME+" desc limit 6)";
		 db.execSQL(sql);
	    
	    sql = "update "+Favch.TABLE_NAME+" set "+Favch.COLUMN_NAME_CH+"=? where "+Favch.COLUMN_NAME_CH+"=? and "
	    +Favch.COLUMN_NAME_DEVICE_ID+"="+deviceid +" and "+Favch.COLUMN_NAME_MODEL_ID 
	    +"="+modelid;
		// Binds as (new ch, old ch), so every row of this device and model whose ch equals
		// favchoose gets chnumber.
		db.execSQL(sql, new Object[] { String.valueOf(chnumber), String.valueOf(favchoose) });
		db.close();
    }
    
    public void delFav(int favid){
    	// Deletes through the provider every favch row whose modelid equals favid, across all
    	// devices.
    	mContext.getContentResolver().delete(Favch.CONTENT_URI, Favch.COLUMN_NAME_MODEL_ID + " = ?",
				new String[] { String.valueOf(favid) });
    }
}
