/*
 * Fetches the brand list for one device type from a server on a background thread and shows it in
 * a pull-to-refresh list. It also lets the user filter the list by text, jump to a letter with a
 * side bar, and open MatchModel for the tapped brand. The "type" extra selects the device, and
 * switchDevice starts each load. GetBrandThread fills its own lists and hands itself to the
 * main-thread Handler h. h then replaces all_set_top_data and map, which the filter, the side bar
 * and the item click listener read.
 */
package com.brivolio.at.ui;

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
import com.brivolio.at.entity.AllData;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.entity.set_top_data;
import com.brivolio.at.utils.HttpObject;
import com.brivolio.at.utils.NetUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.brivolio.at.utils.XLog;
import com.brivolio.at.view.MyListView;
import com.brivolio.at.view.SideBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BrandActivity extends BaseActivity implements View.OnClickListener {
	private EditText editText;
	private MyListView listView;
	private Button button;
	/**
	 * Full list for the current device, in server order; h swaps in a fresh list after each
	 * successful load, and refresh or reload empties it first.
	 */
	private ArrayList<set_top_data> all_set_top_data = new ArrayList<set_top_data>();
	/**
	 * Rows currently shown after filtering; when the filter is empty, it is the same list object
	 * as all_set_top_data, not a copy.
	 */
	private ArrayList<set_top_data> new_set_top_data = new ArrayList<set_top_data>();
	private ArrayAdapter<String> adapter;// 数组适配器是Cursor适配器的简化版，更加轻便，但是功能也很简单，此处用于初始化listview
	private ImageView corver;
	private ProgressDialog progressDialog;
	private ImageView imageView1;
	private int deviceid = 0;
	private String area = "";
	private TextView title_textview;
	private Button button_left;
	private Button button_right;
	private ImageView question;
	private SideBar sideBar;
	private TextView overlay;
	private OverlayThread overlayThread;
	private Handler handler;

	/**
	 * Maps a letter to the index of its first brand in all_set_top_data, for side-bar jumps; it is
	 * replaced as a whole by h.
	 */
	private Map<String, Integer> map = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand);
		// Shown by switchDevice and dismissed by h on success or failure; the user can also cancel
		// it by hand.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.waitforload));
		progressDialog.setCancelable(true);
		handler = new Handler();
		overlayThread = new OverlayThread();
		// Adds the floating letter overlay window now; onDestroy removes it again.
		initOverlay();
		editText = (EditText) this.findViewById(R.id.editText1);
		listView = (MyListView) this.findViewById(R.id.listView1);
		button = (Button) findViewById(R.id.button1);

		button_left = (Button) findViewById(R.id.button_left);
		button_right = (Button) findViewById(R.id.button_right);
		title_textview = (TextView) findViewById(R.id.title_textview);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		title_textview.setVisibility(View.VISIBLE);
		button_right.setText(R.string.refresh);
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		question = (ImageView) findViewById(R.id.question);
		question.setOnClickListener(this);
		// Six blank rows act as a placeholder until the first load arrives.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, new String[] {
						"", "", "", "", "", "" });

		 sideBar=(SideBar)findViewById(R.id.sideBar);
		 sideBar.setOnTouchingLetterChangedListener(new LetterListViewListener());

		listView.setAdapter(adapter);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				// The list stays empty until h installs the new load.
				all_set_top_data = new ArrayList<set_top_data>();
				// The type extra defaults to set-top; an unknown type starts no load.
				switch (getIntent().getIntExtra("type", AllData.SET_TOP)) {
				case AllData.TV:
					new Thread(new GetBrandThread(AllData.TV)).start();
					break;
				case AllData.SET_TOP:
					new Thread(new GetBrandThread(AllData.SET_TOP)).start();
					break;
				case AllData.DVD:
					new Thread(new GetBrandThread(AllData.DVD)).start();
					break;

				default:
					break;
				}
			}
		});

		editText.addTextChangedListener(new TextWatcher() {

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
				String mTextString = s.toString();
				new_set_top_data = new ArrayList<set_top_data>();

				// case-insensitive filter on brand name; empty input shows all
				if (all_set_top_data.size() > 0 && mTextString.length() > 0) {
					for (set_top_data mData : all_set_top_data) {
						// Lowercasing both sides gives a case-insensitive substring match; for
						// example, "so" matches "Sony".
						String s1 = mData.getBrandname().toLowerCase();
						String s2 = mTextString.toLowerCase();
						if (s1.contains(s2)) {
							new_set_top_data.add(mData);
						}
					}
				} else {
					new_set_top_data = all_set_top_data;
				}
				adapter = new ArrayAdapter<String>(BrandActivity.this,
						android.R.layout.simple_expandable_list_item_1,
						changeToStrings(new_set_top_data));
				// The click listener gets the same filtered list as the adapter, so tapped
				// positions index the rows that are actually displayed.
				listView.setOnItemClickListener(new listViewListener(
						new_set_top_data,BrandActivity.this));
				listView.setAdapter(adapter);
			}

		});
		switchDevice();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.corver = (ImageView) findViewById(R.id.corver);
	}

	/**
	 * Maps each entry to its brand name in the same order; null or empty input gives an empty
	 * list, never null.
	 */
	private ArrayList<String> changeToStrings(
			ArrayList<set_top_data> result) {
		ArrayList<String> mArrayList = new ArrayList<String>();
		if (result != null && result.size() > 0) {
			for (int i = 0; i < result.size(); i++) {
				mArrayList.add(result.get(i).getBrandname());
			}
			return mArrayList;
		} else {
			return mArrayList;
		}

	}
	/**
	 * Hides the letter overlay; it is posted 500 ms after each side-bar touch, and earlier posts
	 * are not removed, so any queued one may hide it.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}
	private class LetterListViewListener implements SideBar.OnTouchingLetterChangedListener
	{

		@Override
		public void onTouchingLetterChanged(String s)
		{
			// Letters with no brand in map are ignored, so the list does not move.
			if(map.get(s) != null){
				// +1 skips the list header
				listView.setSelection(map.get(s)+1);
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				handler.postDelayed(overlayThread, 500);
			}
			
		}
		
	}
	/**
	 * Sets the hint, title, image and deviceid for the requested type, shows the progress dialog
	 * and starts a background load. For an unknown type, nothing changes and deviceid keeps its
	 * value.
	 */
	public void switchDevice() {
		switch (getIntent().getIntExtra("type", AllData.SET_TOP)) {
		case AllData.TV:
			editText.setHint(R.string.inputtvbrand);
			title_textview.setText(this.getResources().getString(
					R.string.dianshiji));
			deviceid = AllData.TV;
			imageView1.setBackgroundResource(R.drawable.pictv);
			progressDialog.show();
			new Thread(new GetBrandThread(AllData.TV)).start();
			break;
		case AllData.SET_TOP:
			editText.setHint(R.string.inputstbbrand);
			title_textview.setText(this.getResources().getString(
					R.string.jidinghe));
			deviceid = AllData.SET_TOP;
			imageView1.setBackgroundResource(R.drawable.picstb);
			progressDialog.show();
			new Thread(new GetBrandThread(AllData.SET_TOP)).start();
			break;
		case AllData.DVD:
			editText.setHint(R.string.inputdvdbrand);
			title_textview
					.setText(this.getResources().getString(R.string.yingdieji));
			deviceid = AllData.DVD;
			imageView1.setBackgroundResource(R.drawable.picdvd);
			progressDialog.show();
			new Thread(new GetBrandThread(AllData.DVD)).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens MatchModel for the tapped brand, using the list it was built with rather than the
	 * activity's current field.
	 */
	class listViewListener implements AdapterView.OnItemClickListener {
		ArrayList<set_top_data> list;
		Context context;

		public listViewListener(ArrayList<set_top_data> all_arraylist,Context context) {
			this.list = all_arraylist;
			this.context = context;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Shifts back by one to undo the header row offset; for example, position 3 selects
			// list index 2. Position 0 is left as is and also maps to index 0.
			if(position > 0){
				position--;
			}
			Intent mIntent = new Intent(context,
					MatchModel.class);
			mIntent.putExtra("brandid", list.get(position).getId()
					+ "");
			mIntent.putExtra("brandname", list.get(position)
					.getBrandname());
			mIntent.putExtra("deviceid", deviceid);
			context.startActivity(mIntent);
			// This screen finishes after launching, so going back does not return to the brand
			// list.
			BrandActivity.this.finish();
		}

	}

	class GetBrandThread implements Runnable {// 获取网络信息
		int deviceid;
		// This load's own lists, letters and count, which h installs on the main thread (obj), so
		// loads running at once and the filter never share one list.
		ArrayList<set_top_data> all_set_top_data = new ArrayList<set_top_data>();
		ArrayList<String> mListTag = new ArrayList<String>();
		ArrayList<String> mListObj = new ArrayList<String>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		int index;

		public GetBrandThread(int deviceid) {
			this.deviceid = deviceid;
		}

		@Override
		public void run() {
			// The message carries this load as obj, so h can take this load's list and map rather
			// than shared fields.
			Message message = h.obtainMessage(0, this);
			String url;
			// The zipcode is sent as the area only for set-top boxes on the server equal to
			// rooturl_cn; every other case sends an empty area.
			if (URLData.rooturl_cn.equals(SharedPreferencesHelper
					.getServer(BrandActivity.this)) && deviceid == AllData.SET_TOP) {
				url = SharedPreferencesHelper.getServer(BrandActivity.this)
						+ URLData.getcnbrandurl + "?deviceid=" + deviceid
						+ "&area="
						+ SharedPreferencesHelper.getZipcode(BrandActivity.this);
			} else {

				url = SharedPreferencesHelper.getServer(BrandActivity.this)
						+ URLData.getbrandurl + "?deviceid=" + deviceid
						+ "&area=";
			}

			try {
				InputStream in = HttpObject.sendHttpPostRequest(url,
						new HashMap<String, String>());
				// Decodes the response with the platform default charset before JSON parsing.
				String mString = new String(HttpObject.readStream(in));
				XLog.i("T", "result=" + mString);
				JSONTokener jsonTokener = new JSONTokener(mString);

				JSONObject JSON = (JSONObject) jsonTokener.nextValue();

				// index counts the entries added to all_set_top_data in this load
				index = 0;
				// org.json's getJSONArray throws when the key is absent, which sends the load to
				// the failure branch. Both "inarea" and "notarea" must therefore be present.
				JSONArray inarea = JSON.getJSONArray("inarea");
				if(inarea != null && inarea.length() > 0){
					for(int i = 0;i < inarea.length(); i++){
						JSONObject jsonObject = inarea.getJSONObject(i);
						index++;
						all_set_top_data.add(new set_top_data(jsonObject
								.getInt("id"), jsonObject.getString("brandname"),
								jsonObject.getInt("deviceid"), jsonObject.getString("type")));
						// A fixed section label is added once, before the first in-area brand, to
						// the tag and object lists.
						if(!mListTag.contains("常用地区")){
							mListTag.add("常用地区");
							mListObj.add("常用地区");
						}
						mListObj.add(jsonObject.getString("brandname"));
					}
				}
				JSONArray notarea = JSON.getJSONArray("notarea");
				if(notarea != null && notarea.length() > 0){
					// Letter positions continue after the in-area entries, because index is not
					// reset. For example, with 2 in-area brands and types A, A, B, map becomes A→2
					// and B→4.
					map = new HashMap<String, Integer>();
					for(int i = 0;i < notarea.length(); i++){
						JSONObject jsonObject = notarea.getJSONObject(i);
						// remember the list position of the first brand of each letter
						if(map.get(jsonObject.getString("type")) == null){
							map.put(jsonObject.getString("type"), index);
						}
						index++;
						all_set_top_data.add(new set_top_data(jsonObject
								.getInt("id"), jsonObject.getString("brandname"),
								jsonObject.getInt("deviceid"), jsonObject.getString("type")));
						if(!mListTag.contains(jsonObject.getString("type"))){
							mListTag.add(jsonObject.getString("type"));
							mListObj.add(jsonObject.getString("type"));
						
						}
						mListObj.add(jsonObject.getString("brandname"));
					}
				}
				// Reached only if the request and all parsing succeed; any exception, network or
				// JSON, leaves what at 0.
				message.what = 1;
			} catch (Exception e) {
				message.what = 0;
			}
			h.sendMessage(message);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.button_right:
			// Clears the data, starts a new fetch and shows the blank placeholder rows until the
			// result arrives.
			all_set_top_data = new ArrayList<set_top_data>();
			switchDevice();
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_expandable_list_item_1,
					new String[] { "", "", "", "", "", "" });
			listView.setAdapter(adapter);
			break;
		case R.id.button_left:
			// Returns to device selection and closes this screen.
			intent = new Intent(this, SwitchDeviceActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.question:
			intent = new Intent(this, HelpActivity.class);
			// The help screen receives back_flag 2 plus the current deviceid.
			intent.putExtra("back_flag", 2);
			intent.putExtra("deviceid", deviceid);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Creates a translucent letter label in its own window. It is non-focusable and non-touchable,
	 * so list touches pass through. It starts invisible until a side-bar touch shows it.
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.list_position, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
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
		super.onDestroy();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views. Both outcomes dismiss the dialog and end the pull-to-refresh animation.
	 */
	public Handler h = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 网络故障
				progressDialog.dismiss();
				listView.onRefreshComplete();
				NetUtil.alertWaring(BrandActivity.this);
				break;
			case 1:
				progressDialog.dismiss();
				listView.onRefreshComplete();
				GetBrandThread load = (GetBrandThread) msg.obj;
				// Replaces the shown data and letter positions with this load's own objects. A
				// later search filters this new list.
				all_set_top_data = load.all_set_top_data;
				map = load.map;
				if (all_set_top_data != null) {
					adapter = new ArrayAdapter<String>(BrandActivity.this,
							android.R.layout.simple_expandable_list_item_1,
							changeToStrings(all_set_top_data));
					listView.setAdapter(adapter);

					// A new click listener is built on the same list given to the adapter, keeping
					// positions aligned.
					listView.setOnItemClickListener(new listViewListener(
							all_set_top_data,BrandActivity.this));
				} else {
					NetUtil.alertWaring(BrandActivity.this);
				}
				break;
			}

		};
	};
}
