/*
 * Reads and writes Model rows through the app's content resolver at ATContract.Model.CONTENT_URI,
 * using only the Context given at construction. Saves first make the model name unique, single-row
 * changes address a row by appending its pid to the URI, and both getModels overloads map cursor
 * rows into new Model objects, highest pid first.
 */
package com.brivolio.at.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brivolio.at.entity.Model;

import java.util.ArrayList;
import java.util.List;

public class ModelService
{
	private Context mContext;

	public ModelService(Context context)
	{
		this.mContext = context;
	}

	public void saveModel(Model model, int deviceid)
	{
		// While any row already has the name, "_2" is appended and the query rerun, so "TV"
		// becomes "TV_2" and, if that is also taken, "TV_2_2". The passed-in model is renamed in
		// place, so the caller sees the name that was stored.
		Cursor mCursor = mContext.getContentResolver().query(
				ATContract.Model.CONTENT_URI, null, "modelname = ?",
				new String[] { model.getModelname() }, null);
		while (mCursor.moveToNext())
		{
			model.setModelname(model.getModelname() + "_2");
			// Each cursor is closed before the variable is pointed at the next query, and the last
			// one is closed after the loop.
			mCursor.close();
			mCursor = mContext.getContentResolver().query(
					ATContract.Model.CONTENT_URI, null, "modelname = ?",
					new String[] { model.getModelname() }, null);
		}
		mCursor.close();

		ContentValues values = new ContentValues();
		values.put("remoteid", model.getRemoteid());
		values.put("modelname", model.getModelname());
		values.put("brandid", model.getBrandid());
		values.put("path", model.getPath());
		// The device id stored comes from the parameter, not from the model.
		values.put("deviceid", deviceid);
		mContext.getContentResolver().insert(ATContract.Model.CONTENT_URI,
				values);
	}

	// update model remoteid
	public void updateModel(int remoteid, int model_pid)
	{
		ContentValues mContentValues = new ContentValues();
		mContentValues.put("remoteid", remoteid);
		// The pid as the last path segment picks the one row to change, so no selection or
		// arguments are passed.
		Uri templateUri = ATContract.Model.CONTENT_URI.buildUpon()
				.appendPath(String.valueOf(model_pid)).build();
		mContext.getContentResolver().update(templateUri, mContentValues, null,
				null);
	}

	// query the models of one device
	public List<Model> getModels(int deviceid)
	{
		List<Model> list = new ArrayList<Model>();

		Cursor cursor = mContext.getContentResolver().query(
				ATContract.Model.CONTENT_URI,
				null, "deviceid = ?",
				new String[] { String.valueOf(deviceid) }, "pid DESC");

		// Rows arrive in descending pid order, so the most recently inserted model comes first; no
		// matching rows gives an empty list, not null.
		while (cursor.moveToNext())
		{
			int pid = cursor.getInt(cursor
					.getColumnIndex("pid"));
			int remoteid = cursor
					.getInt(cursor
							.getColumnIndex("remoteid"));
			String modelname = cursor
					.getString(cursor
							.getColumnIndex("modelname"));
			String path = cursor
					.getString(cursor
							.getColumnIndex("path"));
			int brandid = cursor
					.getInt(cursor
							.getColumnIndex("brandid"));
			// The deviceid column is not read into these models, unlike the no-argument getModels.
			Model model = new Model();
			model.setPid(pid);
			model.setRemoteid(remoteid);
			model.setModelname(modelname);
			model.setBrandid(brandid);
			model.setPath(path);
			list.add(model);
		}
		cursor.close();
		return list;
	}

	public List<Model> getModels()
	{
		List<Model> list = new ArrayList<Model>();

		// No selection, so every model of every device is returned.
		Cursor cursor = mContext.getContentResolver().query(
				ATContract.Model.CONTENT_URI,
				null, null, null, "pid DESC");

		while (cursor.moveToNext())
		{
			int pid = cursor.getInt(cursor
					.getColumnIndex("pid"));
			int remoteid = cursor
					.getInt(cursor
							.getColumnIndex("remoteid"));
			String modelname = cursor
					.getString(cursor
							.getColumnIndex("modelname"));
			String path = cursor
					.getString(cursor
							.getColumnIndex("path"));
			int brandid = cursor
					.getInt(cursor
							.getColumnIndex("brandid"));
			int deviceid = cursor
					.getInt(cursor
							.getColumnIndex("deviceid"));

			Model model = new Model();
			model.setPid(pid);
			model.setRemoteid(remoteid);
			model.setModelname(modelname);
			model.setBrandid(brandid);
			model.setDeviceid(deviceid);
			model.setPath(path);
			list.add(model);
		}
		cursor.close();
		return list;
	}

	public void delete(Integer id)
	{
		Uri uri = ATContract.Model.CONTENT_URI.buildUpon()
				.appendPath(String.valueOf(id)).build();
		mContext.getContentResolver().delete(uri, null, null);
	}

	public void editname(int pid, String name)
	{
		Uri uri = ATContract.Model.CONTENT_URI.buildUpon()
				.appendPath(String.valueOf(pid)).build();
		ContentValues cv = new ContentValues();
		cv.put("modelname", name);
		mContext.getContentResolver().update(uri, cv, null, null);
	}

	public boolean haveSameName(String name)
	{
		// True as soon as one row has exactly this name; the cursor is closed on both return
		// paths.
		Cursor c = mContext.getContentResolver().query(
				ATContract.Model.CONTENT_URI, null, "modelname = ?",
				new String[] { name }, null);
		if (c.moveToNext())
		{
			c.close();
			return true;
		}
		c.close();
		return false;
	}
}
