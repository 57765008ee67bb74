/*
 * Hands out per-device flow numbers stored through ATContentProvider. getFlow returns the device's
 * current counter and stores it plus one. saveDeleteFlow adds a number to a per-device pool of
 * returned numbers, and getMinDeleteFlow takes the smallest one back out.
 */
package com.brivolio.at.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brivolio.at.db.ATContract.DeleteFlow;
import com.brivolio.at.db.ATContract.Flow;

/**
 * Operate ContentProvider to modify the flow information, for example every time when
 * the flow value is requested, the stored value will plus one.
 *
 */
public class FlowService {
	private Context mContext;
	
	public FlowService(Context context){
		mContext = context;
	}
	
	public int getFlow(int deviceid){
		int flowid = 0;
		Cursor cursor = mContext.getContentResolver().query(Flow.CONTENT_URI,
				new String[] { Flow.COLUMN_FLOW_NUM}, Flow.COLUMN_NAME_DEVICE_ID + " = ?",
				new String[] { String.valueOf(deviceid) }, null);
		// If the device has no flow row, flowid stays 0 and the update below matches nothing, so
		// every call returns 0.
		if (cursor.moveToNext()) {
			flowid = cursor.getInt(cursor.getColumnIndex(Flow.COLUMN_FLOW_NUM));
		}
		cursor.close();
		ContentValues values = new ContentValues();
		// A stored 4 returns 4 and stores 5, so the next call returns 5.
		values.put(Flow.COLUMN_FLOW_NUM, flowid + 1);
		mContext.getContentResolver().update(Flow.CONTENT_URI, values,
				Flow.COLUMN_NAME_DEVICE_ID + " = ?",
				new String[] { String.valueOf(deviceid) });
		return flowid;
	}
	
	public void saveDeleteFlow(int flow,int deviceid){
		ContentValues values = new ContentValues();
		values.put(DeleteFlow.COLUMN_FLOW_NUM, flow);
		values.put(DeleteFlow.COLUMN_NAME_DEVICE_ID, deviceid);
    	mContext.getContentResolver().insert(DeleteFlow.CONTENT_URI, values);
	}
	
	public int getMinDeleteFlow(int deviceid){
		int flow=0;
		Cursor cursor = mContext.getContentResolver().query(DeleteFlow.CONTENT_URI,
				new String[] { DeleteFlow.COLUMN_FLOW_NUM}, DeleteFlow.COLUMN_NAME_DEVICE_ID + " = ?",
				new String[] { String.valueOf(deviceid) }, DeleteFlow.COLUMN_FLOW_NUM+" ASC");
		if (cursor.moveToNext()) {
			flow = cursor.getInt(cursor.getColumnIndex(DeleteFlow.COLUMN_FLOW_NUM));
			// Deletes every pool row with that device and flow, so a number saved twice is handed
			// out only once.
			mContext.getContentResolver().delete(DeleteFlow.CONTENT_URI,DeleteFlow.COLUMN_NAME_DEVICE_ID + " = ? AND "
					+ DeleteFlow.COLUMN_FLOW_NUM+" = ?", new String[] {String.valueOf(deviceid),String.valueOf(flow)});
		}
		cursor.close();
		// Returns 0 when this device's pool is empty.
		return flow;
	}
}
