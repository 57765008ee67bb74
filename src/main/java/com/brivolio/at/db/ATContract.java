/*
 * Holds the names shared by ATContentProvider and the service classes: the authority, and one
 * nested class per table with its table name, column names, MIME types and content URI. DBHelper
 * builds its CREATE statements from these constants. Renaming a column therefore changes the
 * schema, and existing databases only pick that up when DATABASE_VERSION rises and onUpgrade
 * rebuilds the tables.
 */
package com.brivolio.at.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class define uris and tables names
 * 
 *
 */
public class ATContract {
	/**
	 * Must stay equal to ATContentProvider.AUTHORITY, which is a separate literal there.
	 */
	public static final String CONTENT_AUTHORITY = "com.galnotor";

	/**
	 * Every CONTENT_URI below appends one table path to this base.
	 */
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * BaseColumns supplies the _ID and _COUNT names, but the created model table has no _id
	 * column; rows are keyed by pid.
	 */
	public static class Model implements BaseColumns{
		public static final String TABLE_NAME = "model";

		/**
		 * The provider's delete and update row routes use the literal pid instead of this
		 * constant, so renaming it means changing those too.
		 */
		public static final String COLUMN_NAME_P_ID = "pid";
		public static final String COLUMN_NAME_REMOTE_ID = "remoteid";
		public static final String COLUMN_NAME_MODEL_NAME = "modelname";
		public static final String COLUMN_NAME_BRAND_ID = "brandid";
		public static final String COLUMN_NAME_DEVICE_ID = "deviceid";
		public static final String COLUMN_NAME_PATH = "path";

		/**
		 * getType returns this for the model path and CONTENT_ITEM_TYPE for model/<id>.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnotor.models";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnotor.models";

		private static final String PATH_ENTRIES = "model";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_ENTRIES).build();

	}
	
	/**
	 * Rows of recently watched channels per device and model, ordered by watchtime in CHService.
	 */
	public static class Favch implements BaseColumns{
		public static final String TABLE_NAME = "favch";

		public static final String COLUMN_NAME_P_ID = "pid";
		public static final String COLUMN_NAME_CH = "ch";
		public static final String COLUMN_NAME_DEVICE_ID = "deviceid";
		public static final String COLUMN_NAME_REMOTE_ID = "remoteid";
		public static final String COLUMN_NAME_MODEL_ID = "modelid";
		public static final String COLUMN_NAME_WATCH_TIME = "watchtime";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnotor.favchs";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnotor.favchs";

		private static final String PATH_ENTRIES = "favch";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_ENTRIES).build();
	}
	
	/**
	 * One counter row per device, seeded for devices 1 to 3 when the database is created.
	 */
	public static class Flow implements BaseColumns{
		public static final String TABLE_NAME = "flow";

		public static final String COLUMN_NAME_P_ID = "pid";
		public static final String COLUMN_FLOW_NUM = "flownum";
		public static final String COLUMN_NAME_DEVICE_ID = "deviceid";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnotor.flows";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnotor.flows";

		private static final String PATH_ENTRIES = "flow";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_ENTRIES).build();
	}
	
    /**
     * Pool of flow numbers handed back per device; FlowService takes the smallest one out first.
     */
    public static class DeleteFlow implements BaseColumns{
		public static final String TABLE_NAME = "deleteflow";

		public static final String COLUMN_NAME_P_ID = "pid";
		public static final String COLUMN_FLOW_NUM = "flownum";
		public static final String COLUMN_NAME_DEVICE_ID = "deviceid";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galnotor.deleteflows";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galnotor.deleteflows";

		private static final String PATH_ENTRIES = "deleteflow";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_ENTRIES).build();
	}
}
