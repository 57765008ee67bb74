/*
 * Routes content URIs to four SQLite tables (model, favch, flow, deleteflow) kept in AT.db. Each
 * incoming URI is first matched by sUriMatcher to a route code. The code picks the table, and for
 * a single-row URI it also adds a pid filter. The work then runs through the database that the
 * DBHelper creates in onCreate. Queries register the request URI on the returned cursor. Insert,
 * delete and update then call notifyChange, so observers of a table URI hear about changes to it
 * or to its rows. DBHelper builds the schema and seeds three flow counter rows the first time the
 * database is opened.
 */
package com.brivolio.at.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.brivolio.at.db.ATContract.DeleteFlow;
import com.brivolio.at.db.ATContract.Favch;
import com.brivolio.at.db.ATContract.Flow;
import com.brivolio.at.db.ATContract.Model;

/**
 * ContentProvider for model, favourite channel and flow information.
 *
 */
public class ATContentProvider extends ContentProvider {
	/**
	 * Must equal ATContract.CONTENT_AUTHORITY, because the contract's CONTENT_URI values are built
	 * from that literal and only URIs carrying this authority match the patterns below.
	 */
	private static final String AUTHORITY = "com.galnotor";

	/**
	 * Route codes returned by sUriMatcher: odd codes address a whole table, and even codes address
	 * one row whose pid is the last path segment.
	 */
	public static final int ROUTE_MODELS = 1;
	public static final int ROUTE_MODELS_ID = 2;
	public static final int ROUTE_FAVCHS = 3;
	public static final int ROUTE_FAVCHS_ID = 4;
	public static final int ROUTE_FLOWS = 5;
	public static final int ROUTE_FLOWS_ID = 6;
	public static final int ROUTE_DELETEFLOWS = 7;
	public static final int ROUTE_DELETEFLOWS_ID = 8;
	/**
	 * With NO_MATCH, match() returns -1 for any URI not added below, which lands in each method's
	 * default branch or fails insert's route check.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Created in onCreate. Every query, insert, delete and update opens the database through this
	 * one helper.
	 */
	DBHelper mHelper = null;

	static {
		sUriMatcher.addURI(AUTHORITY, "model", ROUTE_MODELS);
		sUriMatcher.addURI(AUTHORITY, "model/*", ROUTE_MODELS_ID);
		sUriMatcher.addURI(AUTHORITY, "favch", ROUTE_FAVCHS);
		sUriMatcher.addURI(AUTHORITY, "favch/*", ROUTE_FAVCHS_ID);
		sUriMatcher.addURI(AUTHORITY, "flow", ROUTE_FLOWS);
		sUriMatcher.addURI(AUTHORITY, "flow/*", ROUTE_FLOWS_ID);
		sUriMatcher.addURI(AUTHORITY, "deleteflow", ROUTE_DELETEFLOWS);
		sUriMatcher.addURI(AUTHORITY, "deleteflow/*", ROUTE_DELETEFLOWS_ID);
	}
	
	/**
	 * Visible inside the package, so CHService can open the same AT.db file directly without going
	 * through this provider.
	 */
	static class DBHelper extends SQLiteOpenHelper {
		public static final String DATABASE_NAME = "AT.db";
		public static final int DATABASE_VERSION = 1;

		/**
		 * pid is the AUTOINCREMENT key that every single-row route filters on. IF NOT EXISTS makes
		 * a repeated create a no-op.
		 */
		private static final String SQL_CREATE_MODELS = "CREATE TABLE IF NOT EXISTS " + Model.TABLE_NAME
				+ "( " + Model.COLUMN_NAME_P_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Model.COLUMN_NAME_REMOTE_ID + " INTEGER," + Model.COLUMN_NAME_MODEL_NAME
				+ " VARCHAR," + Model.COLUMN_NAME_BRAND_ID + " INTEGER,"
				+ Model.COLUMN_NAME_DEVICE_ID + " INTEGER," + Model.COLUMN_NAME_PATH + " VARCHAR)";

		private static final String SQL_DROP_TABLE_MODELS = "DROP TABLE IF EXISTS "
				+ Model.TABLE_NAME;
		
		/**
		 * SQLite gives a declared type containing INT integer affinity, so BIGINTEGER stores
		 * watchtime as an integer of up to 64 bits.
		 */
		private static final String SQL_CREATE_FAVCHS = "CREATE TABLE IF NOT EXISTS "+ Favch.TABLE_NAME + "( "
				+ Favch.COLUMN_NAME_P_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + Favch.COLUMN_NAME_CH + " VARCHAR,"
				+ Favch.COLUMN_NAME_DEVICE_ID + " INTEGER," + Favch.COLUMN_NAME_REMOTE_ID + " INTEGER," 
				+ Favch.COLUMN_NAME_MODEL_ID + " INTEGER," + Favch.COLUMN_NAME_WATCH_TIME + " BIGINTEGER)";
		
		private static final String SQL_DROP_TABLE_FAVCHS = "DROP TABLE IF EXISTS "
            + Favch.TABLE_NAME;
		
		private static final String SQL_CREATE_FLOWS = "CREATE TABLE IF NOT EXISTS "+ Flow.TABLE_NAME + "( "
				+ Flow.COLUMN_NAME_P_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + Flow.COLUMN_FLOW_NUM + " INTEGER,"
				+ Flow.COLUMN_NAME_DEVICE_ID + " INTEGER)";
		
		private static final String SQL_DROP_TABLE_FLOWS = "DROP TABLE IF EXISTS "
            + Flow.TABLE_NAME;
		
		/**
		 * The two placeholders are bound in order as (flownum, deviceid) by onCreate.
		 */
		private static final String SQL_INIT_TABLE_FLOWS = "INSERT INTO "+ Flow.TABLE_NAME + "("
				+ Flow.COLUMN_FLOW_NUM + "," + Flow.COLUMN_NAME_DEVICE_ID
				+ ") VALUES(?,?)";
		
		/**
		 * Same shape as the flow table. FlowService keeps its pool of returned flow numbers per
		 * device here.
		 */
		private static final String SQL_CREATE_DELETEFLOWS = "CREATE TABLE IF NOT EXISTS "+ DeleteFlow.TABLE_NAME + "( "
				+ DeleteFlow.COLUMN_NAME_P_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + DeleteFlow.COLUMN_FLOW_NUM + " INTEGER,"
				+ DeleteFlow.COLUMN_NAME_DEVICE_ID + " INTEGER)";
		
		private static final String SQL_DROP_TABLE_DELETEFLOWS = "DROP TABLE IF EXISTS "
            + DeleteFlow.TABLE_NAME;

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_MODELS);
			db.execSQL(SQL_CREATE_FAVCHS);
			db.execSQL(SQL_CREATE_FLOWS);
			db.execSQL(SQL_CREATE_DELETEFLOWS);

			// flow table init
			for (int i = 0; i < 3; i++) {
				// Seeds one counter row per device id 1, 2 and 3, each starting at flownum 0: i=0
				// inserts (0,1) and i=2 inserts (0,3). FlowService.getFlow only updates an
				// existing row, so other device ids get no stored counter.
				db.execSQL(SQL_INIT_TABLE_FLOWS, new Object[] { 0, i + 1 });
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLiteOpenHelper calls this when the file's stored version is lower than
			// DATABASE_VERSION. Dropping all four tables discards stored models, favourites and
			// flow numbers before onCreate rebuilds and reseeds them.
			db.execSQL(SQL_DROP_TABLE_MODELS);
			db.execSQL(SQL_DROP_TABLE_FAVCHS);
			db.execSQL(SQL_DROP_TABLE_FLOWS);
			db.execSQL(SQL_DROP_TABLE_DELETEFLOWS);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper. The database file is created or opened lazily on the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int uriMatch = sUriMatcher.match(uri);
		switch (uriMatch) {
		case ROUTE_MODELS:
			qb.setTables(Model.TABLE_NAME);
			break;
		case ROUTE_MODELS_ID:
			qb.setTables(Model.TABLE_NAME);
			// The segment is parsed and printed back, so model/42 becomes the where clause pid=42,
			// which the builder ANDs with any caller selection. A non-numeric segment throws
			// NumberFormatException.
			qb.appendWhere(Model.COLUMN_NAME_P_ID + "=");
			qb.appendWhere(String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
			break;
		case ROUTE_FAVCHS:
			qb.setTables(Favch.TABLE_NAME);
			break;
		case ROUTE_FAVCHS_ID:
			qb.setTables(Favch.TABLE_NAME);
			qb.appendWhere(Favch.COLUMN_NAME_P_ID + "=");
			qb.appendWhere(String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
			break;
		case ROUTE_FLOWS:
			qb.setTables(Flow.TABLE_NAME);
			break;
		case ROUTE_FLOWS_ID:
			qb.setTables(Flow.TABLE_NAME);
			qb.appendWhere(Flow.COLUMN_NAME_P_ID + "=");
			qb.appendWhere(String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
			break;
        case ROUTE_DELETEFLOWS:
		    qb.setTables(DeleteFlow.TABLE_NAME);
		    break;
        case ROUTE_DELETEFLOWS_ID:
		    qb.setTables(DeleteFlow.TABLE_NAME);
		    qb.appendWhere(DeleteFlow.COLUMN_NAME_P_ID + "=");
		    qb.appendWhere(String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
		    break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// No groupBy or having clause is used, and a null sortOrder leaves the order to SQLite.
		Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		if (ret != null) {
			// setNotificationUri watches descendants too, so an insert that notifies model/7 also
			// reaches a cursor opened on the model table URI.
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		// Table routes map to the contract's directory type and row routes map to its item type.
		// An unmatched URI throws instead of returning null.
		String s = null;
		switch (sUriMatcher.match(uri)) {
		case ROUTE_MODELS:
			s = Model.CONTENT_TYPE;
			break;
		case ROUTE_MODELS_ID:
			s = Model.CONTENT_ITEM_TYPE;
			break;
		case ROUTE_FAVCHS:
			s = Favch.CONTENT_TYPE;
			break;
		case ROUTE_FAVCHS_ID:
			s = Favch.CONTENT_ITEM_TYPE;
			break;
		case ROUTE_FLOWS:
			s = Flow.CONTENT_TYPE;
			break;
		case ROUTE_FLOWS_ID:
			s = Flow.CONTENT_ITEM_TYPE;
			break;
        case ROUTE_DELETEFLOWS:
		    s = DeleteFlow.CONTENT_TYPE;
		    break;
        case ROUTE_DELETEFLOWS_ID:
		    s = DeleteFlow.CONTENT_ITEM_TYPE;
		    break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the four table routes accept inserts. A row URI such as flow/3 is rejected here, so
		// the switch below needs no default.
		if (sUriMatcher.match(uri) != ROUTE_MODELS && sUriMatcher.match(uri) != ROUTE_FAVCHS
				&& sUriMatcher.match(uri) != ROUTE_FLOWS 
				&& sUriMatcher.match(uri) != ROUTE_DELETEFLOWS) {
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values;

		if (initialValues != null) {
			// Copying keeps the default-filling below from changing the caller's ContentValues
			// object.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		long rowId = 0;
		switch (sUriMatcher.match(uri)) {
		case ROUTE_MODELS:
			// Fills each model column the caller left out, numbers with 0 and text with the empty
			// string, so only columns the caller set explicitly can hold null.
			if (values.containsKey(Model.COLUMN_NAME_REMOTE_ID) == false) {
				values.put(Model.COLUMN_NAME_REMOTE_ID, 0);
			}
			if (values.containsKey(Model.COLUMN_NAME_MODEL_NAME) == false) {
				values.put(Model.COLUMN_NAME_MODEL_NAME, "");
			}
			if (values.containsKey(Model.COLUMN_NAME_BRAND_ID) == false) {
				values.put(Model.COLUMN_NAME_BRAND_ID, 0);
			}
			if (values.containsKey(Model.COLUMN_NAME_DEVICE_ID) == false) {
				values.put(Model.COLUMN_NAME_DEVICE_ID, 0);
			}
			if (values.containsKey(Model.COLUMN_NAME_PATH) == false) {
				values.put(Model.COLUMN_NAME_PATH, "");
			}
			// The second argument is the column SQLite sets to NULL only when values is empty,
			// which cannot happen once defaults were added.
			rowId = db.insert(Model.TABLE_NAME, Model.COLUMN_NAME_MODEL_NAME, values);

			// If the insert succeeded, the row ID exists.
			if (rowId < 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			uri = ContentUris.withAppendedId(Model.CONTENT_URI, rowId);
			break;
		case ROUTE_FAVCHS:
			if (values.containsKey(Favch.COLUMN_NAME_CH) == false) {
				values.put(Favch.COLUMN_NAME_CH, 0);
			}
			if (values.containsKey(Favch.COLUMN_NAME_DEVICE_ID) == false) {
				values.put(Favch.COLUMN_NAME_DEVICE_ID, "");
			}
			if (values.containsKey(Favch.COLUMN_NAME_REMOTE_ID) == false) {
				values.put(Favch.COLUMN_NAME_REMOTE_ID, 0);
			}
			if (values.containsKey(Favch.COLUMN_NAME_MODEL_ID) == false) {
				values.put(Favch.COLUMN_NAME_MODEL_ID, 0);
			}
			if (values.containsKey(Favch.COLUMN_NAME_WATCH_TIME) == false) {
				values.put(Favch.COLUMN_NAME_WATCH_TIME, 0);
			}
			rowId = db.insert(Favch.TABLE_NAME, Favch.COLUMN_NAME_WATCH_TIME, values);

			// If the insert succeeded, the row ID exists.
			if (rowId < 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			uri = ContentUris.withAppendedId(Favch.CONTENT_URI, rowId);
			break;
		case ROUTE_FLOWS:
			if (values.containsKey(Flow.COLUMN_FLOW_NUM) == false) {
				values.put(Flow.COLUMN_FLOW_NUM, 0);
			}
			if (values.containsKey(Flow.COLUMN_NAME_DEVICE_ID) == false) {
				values.put(Flow.COLUMN_NAME_DEVICE_ID, "");
			}
			rowId = db.insert(Flow.TABLE_NAME, Flow.COLUMN_FLOW_NUM, values);

			// If the insert succeeded, the row ID exists.
			if (rowId < 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			uri = ContentUris.withAppendedId(Flow.CONTENT_URI, rowId);
			break;
        case ROUTE_DELETEFLOWS:
		    if (values.containsKey(DeleteFlow.COLUMN_FLOW_NUM) == false) {
    			values.put(DeleteFlow.COLUMN_FLOW_NUM, 0);
    		}
            if (values.containsKey(DeleteFlow.COLUMN_NAME_DEVICE_ID) == false) {
    			values.put(DeleteFlow.COLUMN_NAME_DEVICE_ID, "");
    		}
            rowId = db.insert(DeleteFlow.TABLE_NAME, DeleteFlow.COLUMN_FLOW_NUM, values);

    		// If the insert succeeded, the row ID exists.
    		if (rowId < 0) {
    			throw new SQLException("Failed to insert row into " + uri);
    		}
    		uri = ContentUris.withAppendedId(DeleteFlow.CONTENT_URI, rowId);
    		break;
		}
		// Notifies the new row's URI rather than the request URI; cursors opened on the table URI
		// still hear it because they watch descendants.
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case ROUTE_MODELS:
			// A null or empty selection deletes every row of the table.
			count = db.delete(Model.TABLE_NAME, selection, selectionArgs);
			break;
		case ROUTE_MODELS_ID:
			String models = uri.getPathSegments().get(1);
			// The parse result is discarded; it only rejects a non-numeric segment. With id 5 and
			// selection ch=? the clause becomes pid=5 AND (ch=?), and selectionArgs still bind to
			// the caller's placeholders.
			Long.parseLong(models);
			count = db.delete(Model.TABLE_NAME,
					TextUtils.isEmpty(selection) ? "pid=" + models : "pid=" + models + " AND ("
							+ selection + ")", selectionArgs);
			break;
		case ROUTE_FAVCHS:
			count = db.delete(Favch.TABLE_NAME, selection, selectionArgs);
			break;
		case ROUTE_FAVCHS_ID:
			String favch = uri.getPathSegments().get(1);
			Long.parseLong(favch);
			count = db.delete(Favch.TABLE_NAME,
					TextUtils.isEmpty(selection) ? "pid=" + favch : "pid=" + favch + " AND ("
							+ selection + ")", selectionArgs);
			break;
		case ROUTE_FLOWS:
			count = db.delete(Flow.TABLE_NAME, selection, selectionArgs);
			break;
		case ROUTE_FLOWS_ID:
			String flow = uri.getPathSegments().get(1);
			Long.parseLong(flow);
			count = db.delete(Flow.TABLE_NAME,
					TextUtils.isEmpty(selection) ? "pid=" + flow : "pid=" + flow + " AND ("
							+ selection + ")", selectionArgs);
			break;
        case ROUTE_DELETEFLOWS:
		    count = db.delete(DeleteFlow.TABLE_NAME, selection, selectionArgs);
		    break;
        case ROUTE_DELETEFLOWS_ID:
		    String deleteflow = uri.getPathSegments().get(1);
		    Long.parseLong(deleteflow);
		    count = db.delete(DeleteFlow.TABLE_NAME,
				TextUtils.isEmpty(selection) ? "pid=" + deleteflow : "pid=" + deleteflow + " AND ("
					+ selection + ")", selectionArgs);
		    break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}
		// Notifies even when count is 0, so observers may requery after a delete that matched
		// nothing.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String id = null;
		int count = 0;
		int uriMatch = sUriMatcher.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (uriMatch) {
		case ROUTE_MODELS:
			// On table routes the caller's selection decides the rows, and a null selection
			// updates every row. The returned count is the number of rows changed.
			count = db.update(Model.TABLE_NAME, values, selection, selectionArgs);
			break;
		case ROUTE_MODELS_ID:
			id = uri.getPathSegments().get(1);
			long modelid = Long.parseLong(id);
			// Row routes ignore the caller's selection and selectionArgs, replacing them with
			// pid=<id>, so only that row can change.
			count = db.update(Model.TABLE_NAME, values, "pid=" + modelid, null);
			break;
		case ROUTE_FAVCHS:
			count = db.update(Favch.TABLE_NAME, values, selection, selectionArgs);
			break;
		case ROUTE_FAVCHS_ID:
			id = uri.getPathSegments().get(1);
			long favchid = Long.parseLong(id);
			count = db.update(Favch.TABLE_NAME, values, "pid=" + favchid, null);
			break;
		case ROUTE_FLOWS:
            count = db.update(Flow.TABLE_NAME, values, selection, selectionArgs);
            break;
        case ROUTE_FLOWS_ID:
            id = uri.getPathSegments().get(1);
            long flowid = Long.parseLong(id);
            count = db.update(Flow.TABLE_NAME, values, "pid=" + flowid, null);
            break;
        case ROUTE_DELETEFLOWS:
            count = db.update(DeleteFlow.TABLE_NAME, values, selection, selectionArgs);
            break;
        case ROUTE_DELETEFLOWS_ID:
            id = uri.getPathSegments().get(1);
            long deleteflowid = Long.parseLong(id);
            count = db.update(DeleteFlow.TABLE_NAME, values, "pid=" + deleteflowid, null);
            break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}
		// Like delete, this notifies the request URI whatever count turned out to be.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
