/*
 * Shows a searchable list of nations fetched from a server. Tapping a nation stores a server root
 * URL chosen by the nation's area and moves on to ZipCodeActivity. A GetNationThread run downloads
 * and parses the list off the main thread, then hands itself to the handler h. h installs that
 * run's list and letter-index map, sorts the list and rebuilds the adapter. The search box, the
 * side bar and the item listener all read the activity's mNations and map. The side bar jumps
 * through map and briefly shows the chosen letter in an overlay view attached to the
 * WindowManager.
 */
package com.brivolio.at.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.entity.Nation;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.HttpObject;
import com.brivolio.at.utils.NetUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.brivolio.at.utils.XLog;
import com.brivolio.at.view.MyListView;
import com.brivolio.at.view.SideBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NationActivity extends Activity implements View.OnClickListener {
	private ProgressDialog mProgressDialog;
	private ArrayAdapter<String> mAdapter;

	/**
	 * Full list from the last successful load, sorted in h; the search filters from it and shows
	 * it as a whole when the query is empty.
	 */
	private ArrayList<Nation> mNations = new ArrayList<Nation>();
	/**
	 * Rows on screen after a search; on an empty query it is the very same object as mNations.
	 */
	private ArrayList<Nation> mSearchNations = new ArrayList<Nation>();

	private MyListView mListView;
	private EditText mSearchEditText;
	private Button mBackButton;
	private ImageView mHelpView;
	/**
	 * Never assigned in this class, so the help screen always receives 0.
	 */
	private int deviceid = 0;

	private TextView mTitleTextView;
	private Button mRefreshButton;
	/**
	 * First row index for each initial letter, keyed by the "inital" value and taken over from a
	 * finished load in h.
	 */
	private Map<String, Integer> map = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nation);
		// Shown by refresh and dismissed in h on both success and failure; cancelable, so the user
		// can close it while the load keeps running.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(
				R.string.waitforload));
		mProgressDialog.setCancelable(true);

		// Built on the main thread, so the overlay hide posted by the side bar listener runs there
		// too.
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();

		mSearchEditText = (EditText) findViewById(R.id.editText1);
		mListView = (MyListView) findViewById(R.id.listView1);
		mBackButton = (Button) findViewById(R.id.button_left);
		mBackButton.setOnClickListener(this);
		mRefreshButton = (Button) findViewById(R.id.button_right);
		mRefreshButton.setVisibility(View.VISIBLE);
		mRefreshButton.setOnClickListener(this);
		mTitleTextView = (TextView) findViewById(R.id.title_textview);
		mTitleTextView.setVisibility(View.VISIBLE);
		mTitleTextView
				.setText(getResources().getString(R.string.region_title));
		mRefreshButton.setText(R.string.refresh);
		mHelpView = (ImageView) findViewById(R.id.question);
		mHelpView.setOnClickListener(this);
		// Six empty rows fill the list until the first load replaces the adapter.
		String[] strings = { "", "", "", "", "", "" };
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, strings);

		sideBar = (SideBar) findViewById(R.id.sideBar);
		sideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());
	 
		mListView.setAdapter(mAdapter);
		mListView.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads without the progress dialog; h closes the list's refresh
				// header with onRefreshComplete when the load ends.
				mNations = new ArrayList<Nation>();
				new Thread(new GetNationThread()).start();

			}
		});
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();

				// Case-insensitive substring match on either name; for example "GER" becomes "ger"
				// and matches an English name "Germany".
				mSearchNations = new ArrayList<Nation>();
				if (mNations.size() > 0 && text.length() > 0) {

					for (Nation nation : mNations) {
						String name = nation.getNationname().toLowerCase();
						String engname=nation.getEnglishname().toLowerCase();
						String para = text.toLowerCase();
						if (name.contains(para)||engname.contains(para)) {
							mSearchNations.add(nation);
						}
					}
				} else {
					// No query or no data yet: the whole list is shown again.
					mSearchNations = mNations;
				}

				mAdapter = new ArrayAdapter<String>(NationActivity.this,
						android.R.layout.simple_expandable_list_item_1,
						changeToStrings(mSearchNations));

				// The listener gets the same list as the adapter, so a tapped row indexes into
				// what is on screen.
				mListView.setOnItemClickListener(new listViewListener(
						mSearchNations, NationActivity.this));

				mListView.setAdapter(mAdapter);
			}
		});
		
		// First load starts as soon as the views are set up.
		refresh();
	}

	/**
	 * Yields English names in list order, so adapter row i is list item i; null or empty input
	 * gives an empty list.
	 */
	private ArrayList<String> changeToStrings(ArrayList<Nation> result) {
		ArrayList<String> array = new ArrayList<String>();
		if (result == null || result.size() <= 0)
			return array;
		for (int i = 0; i < result.size(); i++) {
			array.add(result.get(i).getEnglishname());
		}
		return array;
	}

	/**
	 * Each call starts a new load; h dismisses the dialog when it finishes.
	 */
	public void refresh() {
		mProgressDialog.show();
		new Thread(new GetNationThread()).start();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.button_right:
			// Cleared before reloading; the list and map are replaced by h only when the new load
			// succeeds.
			mNations = new ArrayList<Nation>();
			refresh();
			break;

		case R.id.button_left:
			intent = new Intent(NationActivity.this, ControlActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.question:
			intent = new Intent(NationActivity.this, HelpActivity.class);
			// back_flag 2 is passed to the help screen together with deviceid.
			intent.putExtra("back_flag", 2);
			intent.putExtra("deviceid", deviceid);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	class GetNationThread implements Runnable {
		// This load's own list and letters, which h installs on the main thread (obj), so loads
		// running at once and the search never share one list.
		ArrayList<Nation> mNations = new ArrayList<Nation>();
		Map<String, Integer> map = new HashMap<String, Integer>();

		public void run() {
			// The message carries this run as obj, so h can take the run's own mNations and map;
			// what is set below once the outcome is known.
			Message message = h.obtainMessage(0, this);
			try {
				String url = "http://www.vendor.example:8080/VendorAPI/interface/GetNation";
				InputStream in = HttpObject.sendHttpPostRequest(url,
						new HashMap<String, String>());
				String mString = new String(HttpObject.readStream(in));
				XLog.i("T", "result=" + mString);

				JSONTokener jsonTokener = new JSONTokener(mString);

				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

				JSONArray array = jsonObject.getJSONArray("datas");
				if (array != null) {
					// Letter indexes are positions in the received array, counted before h sorts
					// the list.
					map = new HashMap<String, Integer>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject nationJsonObject = array.getJSONObject(i);
						// remember the first index of each initial letter for the side bar
						if (map.get(nationJsonObject.getString("inital")) == null) {
							map.put(nationJsonObject.getString("inital"), i);
						}
						mNations
								.add(new Nation(
										nationJsonObject.getInt("id"),
										nationJsonObject
												.getString("englishname"),
										nationJsonObject.getString("nationname"),
										nationJsonObject.getString("inital"),
										nationJsonObject.getInt("area")));
					}
				}
				// Set only after every entry has parsed; a network, JSON or missing-key failure
				// jumps to the catch and leaves 0.
				message.what = 1;

			} catch (Exception e) {
				message.what = 0;
			}
			// Delivered to h on the main thread, where the views may be touched.
			h.sendMessage(message);
		}
	}

	/**
	 * Created with the activity, so it handles messages on the main thread: 0 means the load
	 * failed, 1 carries a finished GetNationThread.
	 */
	public Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mProgressDialog.dismiss();
				mListView.onRefreshComplete();
				NetUtil.alertWaring(NationActivity.this);

				break;
			case 1:
				mProgressDialog.dismiss();
				mListView.onRefreshComplete();
				GetNationThread load = (GetNationThread) msg.obj;
				// The activity's list and map are replaced wholesale by the finished run's own
				// objects.
				mNations = load.mNations;
				map = load.map;
				if (mNations != null) {
					// Sorted by Nation's natural order before the adapter is built.
					Collections.sort(mNations);
					mAdapter = new ArrayAdapter<String>(NationActivity.this,
							android.R.layout.simple_expandable_list_item_1,
							changeToStrings(mNations));

					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(new listViewListener(
							mNations, NationActivity.this));
				} else {
					NetUtil.alertWaring(NationActivity.this);
				}
				break;
			default:
				break;
			}
		}
	};

	class listViewListener implements AdapterView.OnItemClickListener {
		ArrayList<Nation> list;
		Context context;

		public listViewListener(ArrayList<Nation> list, Context context) {
			super();
			this.list = list;
			this.context = context;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int clickedPosition,
				long id) {
			// the list view has a refresh header row before the items
			int position;
			// A tap on row 3 selects list item 2; row 0 is left as index 0.
			if (clickedPosition > 0) {
				position = clickedPosition - 1;
			} else {
				position = clickedPosition;
			}

			Intent mIntent = new Intent(context, ZipCodeActivity.class);
			int area = list.get(position).getArea();
			String server;
			// Area 0, 99 and 2 each pick their own root URL; every other area value falls back to
			// rooturl_en.
			switch (area) {
			case 0:
				server = URLData.rooturl_cn;
				break;
			case 99:
				server = URLData.rooturl_tw;
				break;
			case 2:
				server = URLData.rooturl_europe;
				break;
			default:
				server = URLData.rooturl_en;
				break;
			}

			// The chosen server is saved to preferences before the next screen is started.
			SharedPreferencesHelper.setServer(NationActivity.this, server);

			context.startActivity(mIntent);
			NationActivity.this.finish();
		}

		 
	}
 

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.list_position, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so touches pass through to the list beneath; it starts
		// invisible.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@Override
	protected void onDestroy() {
		// The overlay was added to the window manager, not to the layout, so it is removed here
		// explicitly.
		super.onDestroy();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
	}

	private class LetterListViewListener implements
			SideBar.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (map.get(s) != null) {
				// One is added to skip the refresh header row; a letter at index 5 selects row 6.
				mListView.setSelection(map.get(s) + 1);
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Hides the letter again 500 ms after the last touch; letters absent from map do
				// nothing.
				handler.postDelayed(overlayThread, 500);
			}
		}
	}

	private class OverlayThread implements Runnable {
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	private Handler handler;
	private OverlayThread overlayThread;
	private SideBar sideBar;
	private TextView overlay;
}
