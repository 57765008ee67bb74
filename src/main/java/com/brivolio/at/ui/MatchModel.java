package com.brivolio.at.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.db.FlowService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.Model;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.listener.OnMyScrollChangeListener;
import com.brivolio.at.utils.AlertDialogUtil;
import com.brivolio.at.utils.DownloadUtil;
import com.brivolio.at.utils.HttpObject;
import com.brivolio.at.utils.MediaPlayerUtil;
import com.brivolio.at.utils.NetUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.brivolio.at.view.MyScrollView;
import com.brivolio.at.wav.ParseConfig;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the remotes of the brand in the extras (brandid, brandname, deviceid 1 tv, 2 stb, 3 dvd).
 * Test plays the power key of the remote under the marker; once the user confirms the device
 * responded, its code file becomes waves in /sdcard/7pm/deviceid/remoteid/ and is saved as a model.
 */
public class MatchModel extends Activity implements View.OnClickListener {
	private String brandid;
	private String brandname;
	private int deviceid;
	// the remote id under the marker, or the R.string.manual entry
	private String remoteid;
	private MyScrollView scrollview;
	private TextView textView1;
	private Button button2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_model);
		Bundle bundle = getIntent().getExtras();
		brandid = bundle.getString("brandid");
		brandname = bundle.getString("brandname");
		deviceid = bundle.getInt("deviceid");
		((TextView) findViewById(R.id.title_textview)).setText(brandname);
		textView1 = (TextView) findViewById(R.id.textView1);
		button2 = (Button) findViewById(R.id.button2);
		findViewById(R.id.button_left).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		button2.setOnClickListener(this);
		scrollview = (MyScrollView) findViewById(R.id.scrollview);
		scrollview.setChangeListener(new OnMyScrollChangeListener() {
			public void onChanged(MyScrollView p, String oldValue,
					String newValue, int x, int y) {
				remoteid = newValue;
				textView1.setText(R.string.press_key);
				button2.setVisibility(View.INVISIBLE);
			}
		});
		AlertDialogUtil.createProgressDialog(this, getString(R.string.waitforload));
		new Thread(new GetModelThread()).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			Intent intent = new Intent(this, BrandActivity.class);
			intent.putExtra("type", deviceid);
			startActivity(intent);
			finish();
			break;
		case R.id.button1:
			if (getString(R.string.manual).equals(remoteid)) {
				startActivity(new Intent(this, AddModelActivity.class));
			} else {
				download(true);
			}
			break;
		case R.id.button2:
			download(false);
			break;
		default:
			break;
		}
	}

	private void download(boolean test) {
		AlertDialogUtil.createProgressDialog(this, getString(R.string.waitforload));
		new Thread(new DownloadThread(test)).start();
	}

	/**
	 * Names the model as ModelLearnActivity does (brand, device name, flow number), saves it and
	 * opens ControlActivity.
	 */
	private void saveModel(String path) {
		Model model = new Model();
		model.setRemoteid(Integer.parseInt(remoteid));
		model.setBrandid(Integer.parseInt(brandid));
		model.setPath(path);
		FlowService flowService = new FlowService(this);
		int flow = flowService.getMinDeleteFlow(deviceid);
		if (flow == 0) {
			flow = flowService.getFlow(deviceid);
		}
		model.setModelname(brandname + getString(new int[] { R.string.dianshiji,
				R.string.jidinghe, R.string.dvd }[deviceid - 1]) + flow);
		new ModelService(this).saveModel(model, deviceid);
		Intent intent = new Intent(this, ControlActivity.class);
		intent.putExtra("deviceid", deviceid);
		intent.putExtra("brandid", brandid);
		intent.putExtra("brandname", brandname);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends what 3 with the items for MyScrollView, or what 1 on any failure.
	 */
	class GetModelThread implements Runnable {
		@Override
		public void run() {
			Message message = h.obtainMessage();
			String url = SharedPreferencesHelper.getServer(MatchModel.this)
					+ URLData.getmodelurl + "?brandid=" + brandid + "&deviceid=" + deviceid;
			try {
				InputStream in = HttpObject.sendHttpPostRequest(url,
						new HashMap<String, String>());
				JSONObject json = new JSONObject(new String(HttpObject.readStream(in)));
				JSONArray models = json.getJSONArray("datas");
				// Two blank items lead, as MyScrollView numbers item 3 as 1 and reports the second
				// visible item; one trails so the manual entry can reach the marker.
				String[] arr = new String[models.length() + 4];
				arr[0] = arr[1] = arr[arr.length - 1] = "";
				for (int i = 0; i < models.length(); i++) {
					arr[i + 2] = models.getJSONObject(i).getString("remoteid");
				}
				arr[arr.length - 2] = getString(R.string.manual);
				message.obj = arr;
				message.what = 3;
			} catch (Exception e) {
				message.what = 1;
			}
			h.sendMessage(message);
		}
	}

	/**
	 * Downloads the test or full code file of remoteid and turns it into waves in a folder named
	 * like the file. Sends DownloadUtil's result (1 on an exception), arg1 1 for a test, obj the
	 * folder.
	 */
	class DownloadThread implements Runnable {
		boolean test;

		public DownloadThread(boolean test) {
			this.test = test;
		}

		@Override
		public void run() {
			Message message = h.obtainMessage();
			String dir = "/sdcard/7pm/" + deviceid + "/" + (test ? "test_" : "") + remoteid;
			try {
				message.what = DownloadUtil.download(SharedPreferencesHelper.getServer(MatchModel.this)
						+ (test ? URLData.downloadtesturl : URLData.downloadurl)
						+ "?remoteid=" + remoteid, remoteid, test, deviceid);
				if (message.what == 0) {
					ParseConfig.readConfig(dir, dir + ".w");
				}
			} catch (Exception e) {
				message.what = 1;
			}
			message.arg1 = test ? 1 : 0;
			message.obj = dir;
			h.sendMessage(message);
		}
	}

	public Handler h = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AlertDialogUtil.cancelProgressDialog();
			switch (msg.what) {
			case 0:
				if (msg.arg1 == 1) {
					MediaPlayerUtil.play(msg.obj + "/1100.wav");
					textView1.setText(new int[] { R.string.tvresponse, R.string.stbresponse,
							R.string.dvdresponse }[deviceid - 1]);
					button2.setVisibility(View.VISIBLE);
				} else {
					saveModel(msg.obj + "/");
				}
				break;
			case 1:
				NetUtil.alertWaring(MatchModel.this);
				break;
			case 2:
				AlertDialogUtil.alertMessage(MatchModel.this, getString(R.string.maxwarn));
				break;
			case 3:
				String[] arr = (String[]) msg.obj;
				scrollview.setData(arr);
				remoteid = arr[2];
				// brings the first remote under the marker once the items are laid out
				final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
						getResources().getDisplayMetrics());
				scrollview.post(new Runnable() {
					public void run() {
						scrollview.smoothScrollTo(px, 0);
					}
				});
				break;
			}
		}
	};
}
