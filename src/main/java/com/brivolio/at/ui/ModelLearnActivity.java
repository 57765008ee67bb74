/*
 * Walks the user through recording the infrared command for each key of one device through the
 * audio input, then saves the learned set as a new model. mIndex selects a command code from
 * CommandKeyManager. SingleLearnTask records through IRDecoder until a pulse burst ends, decodes
 * it, writes a .w pulse file and a .wav file under the model's learn folder, and adds the key to
 * mKeyArray. Test plays that .wav back, and Done runs PostFormTask, which writes the key list
 * file, stores a Model and opens ControlActivity. mLoopFlag is shared between the UI thread and
 * the background loop, and clearing it ends recording.
 */
package com.brivolio.at.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.at.ui.R;
import com.brivolio.at.db.FlowService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.AllData;
import com.brivolio.at.entity.FormFile;
import com.brivolio.at.entity.Model;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.AlertDialogUtil;
import com.brivolio.at.utils.CommandKeyManager;
import com.brivolio.at.utils.HttpObject;
import com.brivolio.at.utils.MediaPlayerUtil;
import com.brivolio.at.utils.NetUtil;
import com.brivolio.at.utils.XLog;
import com.brivolio.at.wav.IRDecoder;
import com.brivolio.at.wav.ParseConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ModelLearnActivity extends Activity {

	private final static String TAG = "ModelLearnActivity";
	private final static boolean DEBUG = false;

	private final static String DEVICEID = "deviceid";
	private final static String AREA = "area";
	private final static String BRAND = "brand";
	private final static String MODEL = "model";
	/**
	 * Learned files live in LEARNPATH/<model>/, one <code>.w and one <code>.wav per key, plus the
	 * COMMANDKEY list file.
	 */
	private final static String LEARNPATH = "/sdcard/7pm/learn";
	private final static String COMMANDKEY = "CommandKey.w";
	private final static String CONTENTTYPE = "application/octet-stream";

	private TextView mTvcount;
	private TextView mTvStatus;

	private Button mBtLearn;
	private Button mBtTest;
	private Button mBtLast;
	private Button mBtNext;
	private Button mBtDone;

	private final static int LEARN_STARTED = 0;
	private final static int LEARN_STOPPED = 1;
	/**
	 * Holds LEARN_STARTED while a learn task runs; changeButtonStatus reads it to lock learn,
	 * test, last and next.
	 */
	private int mLearnState;

	private IRDecoder mIrDecoder;
	private ProgressBar mProgress;

	private int mDeviceId;
	private int mAreaId;
	private String mBrand;
	private String mModel;

	/**
	 * Zero-based position in the device's command list; the counter shows it as mIndex + 1.
	 */
	private int mIndex = 0;
	private int mTotalCount = 0;
	/**
	 * Set true just before the learn loop starts. The loop runs only while it stays true, so
	 * clearing it from the UI thread stops recording on the next pass.
	 */
	private boolean mLoopFlag = false;

	/**
	 * Pulse values from the last decode; null when getIrList could not decode the recorded audio.
	 */
	private ArrayList<Double> mIrCodeList = new ArrayList<Double>();
	/**
	 * Command codes learned this session, without duplicates; Done needs at least one, and
	 * PostFormTask writes them to the list file.
	 */
	private ArrayList<String> mKeyArray = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Widgets must exist before initUI writes to them, and initData must run first because the
		// counter and key label need mDeviceId and mTotalCount.
		setContentView(R.layout.modellearn);

		this.initWidget();
		this.initData();
		this.initUI();

		// Removes any earlier list file, so the one Done writes holds only keys learned in this
		// session.
		this.updateConfigFile();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		// Stops the background loop on its next pass, then stops and releases the recorder.
		this.mLoopFlag = false;
		if (mIrDecoder != null) {
			mIrDecoder.stopRecord();
			mIrDecoder.releaseRecord();
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back stops recording, returns to AddModelActivity and consumes the event. Home only
		// stops recording and still passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.mLoopFlag = false;
			if (mIrDecoder != null) {
				mIrDecoder.stopRecord();
				mIrDecoder.releaseRecord();
			}
			Intent intent = new Intent(ModelLearnActivity.this,
					AddModelActivity.class);
			startActivity(intent);
			finish();
			flag = true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			this.mLoopFlag = false;
			if (mIrDecoder != null) {
				mIrDecoder.stopRecord();
				mIrDecoder.releaseRecord();
			}
		}
		return flag ? flag : super.onKeyDown(keyCode, event);
	}

	private void initWidget() {
		mTvcount = (TextView) findViewById(R.id.tv_count);
		mTvStatus = (TextView) findViewById(R.id.tv_status);
		mBtLearn = (Button) findViewById(R.id.bt_learn);
		mBtTest = (Button) findViewById(R.id.bt_test);
		mBtLast = (Button) findViewById(R.id.bt_last);
		mBtNext = (Button) findViewById(R.id.bt_next);
		mBtDone = (Button) findViewById(R.id.bt_done);
		mProgress = (ProgressBar) findViewById(R.id.progressbar);

		mBtLearn.setOnClickListener(mListener);
		mBtTest.setOnClickListener(mListener);
		mBtLast.setOnClickListener(mListener);
		mBtNext.setOnClickListener(mListener);
		mBtDone.setOnClickListener(mListener);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				this.mDeviceId = bundle.getInt(DEVICEID);
				this.mAreaId = bundle.getInt(AREA);
				this.mBrand = bundle.getString(BRAND);
				this.mModel = bundle.getString(MODEL);
			}
		}
		mLearnState = LEARN_STOPPED;
		// When the intent carries no extras, mDeviceId keeps its default of 0.
		this.mTotalCount = CommandKeyManager.getTotalCount(this.mDeviceId);
		this.mIrDecoder = new IRDecoder();
	}

	private void initUI() {
		// For example, mIndex 0 with 12 keys shows "1/12".
		mTvcount.setText((mIndex + 1) + "/" + mTotalCount);
		mBtLearn.setText(CommandKeyManager
				.getCommandKey(this.mDeviceId, this.mIndex));
		mTvStatus.setText(R.string.status_wait);
		mProgress.setProgress(0);
		this.changeButtonStatus();
	}

	/**
	 * Returns null for any device id other than TV, set-top box or DVD.
	 */
	public String getStringByDeviceid(int deviceid) {
		String modelString = null;
		switch (deviceid) {
		case AllData.TV:
			modelString = getResources().getString(R.string.dianshiji);
			break;
		case AllData.SET_TOP:
			modelString = getResources().getString(R.string.jidinghe);
			break;
		case AllData.DVD:
			modelString = getResources().getString(R.string.dvd);
			break;
		}
		return modelString;
	}

	private void saveKeyArray(String key) {
		if (!this.mKeyArray.contains(key)) {
			this.mKeyArray.add(key);
		}
	}

	private void updateConfigFile() {
		// Deletes only the list file; .w and .wav files from earlier learns stay in the folder.
		if (!mModel.isEmpty()) {
			File file = new File(LEARNPATH + File.separator + mModel
					+ File.separator + COMMANDKEY);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private void changeButtonStatus() {
		if (mLearnState == LEARN_STOPPED) {
			mBtTest.setClickable(true);
			mBtLearn.setClickable(true);
			mBtLast.setClickable(true);
			mBtNext.setClickable(true);
		} else if (mLearnState == LEARN_STARTED) {
			mBtTest.setClickable(false);
			mBtLearn.setClickable(false);
			mBtLast.setClickable(false);
			mBtNext.setClickable(false);
		}
	}

	/**
	 * Sends the list file as the multipart part "myfile", with device id, brand and model as form
	 * fields, to the upload URL for mAreaId. Returns 1 only when the JSON reply has status
	 * "success"; any exception or null reply gives 0.
	 */
	private int postForm() {
		int result = 0;
		byte[] data = null;
		try {
			FileInputStream fis = new FileInputStream(LEARNPATH + File.separator
					+ mModel + File.separator + COMMANDKEY);
			// available() is used as the file size, so the whole file is read in one call.
			data = new byte[fis.available()];
			fis.read(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the read failed, data is still null here.
		FormFile formfile = new FormFile(data, COMMANDKEY, "myfile",
				CONTENTTYPE);
		FormFile[] files = { formfile };
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceid", String.valueOf(mDeviceId));
		params.put("brand", mBrand);
		params.put("model", mModel);
		try {
			InputStream inputStream = HttpObject.postForm(
					URLData.getUploadConditionCodeURL(mAreaId), params, files);
			byte[] bytes = HttpObject.readStream(inputStream);
			if (bytes != null) {
				String strReturn = new String(bytes);
				JSONObject jsonObject = new JSONObject(strReturn);
				String status = jsonObject.getString("status");
				if (status.equals("success")) {
					result = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are told apart by identity against the stored widget fields.
			if (v == mBtLearn) {
				new SingleLearnTask().execute();
			} else if (v == mBtTest) {
				mTvStatus.setText(null);
				String command = CommandKeyManager.getCommandCode(mDeviceId,
						mIndex);
				XLog.v(TAG, "wave file path = " + LEARNPATH
						+ File.separator + command + ".wav");
				// Tests only the current key, and only if its .wav file has already been learned.
				if (!new File(LEARNPATH + File.separator + mModel
						+ File.separator + command + ".wav").exists()) {
					Toast.makeText(ModelLearnActivity.this,
							R.string.file_not_exit, Toast.LENGTH_SHORT).show();
				} else {
					MediaPlayerUtil.play(LEARNPATH + File.separator + mModel
							+ File.separator + command + ".wav");
				}
			} else if (v == mBtLast) {
				mTvStatus.setText(R.string.status_wait);
				// Last and Next keep mIndex within 0 to mTotalCount - 1, and initUI refreshes the
				// counter, key label and progress bar.
				if (mIndex > 0) {
					mIndex--;
					mLearnState = LEARN_STOPPED;
					initUI();
				}
			} else if (v == mBtNext) {
				mTvStatus.setText(R.string.status_wait);
				if (mIndex < mTotalCount - 1) {
					mIndex++;
					mLearnState = LEARN_STOPPED;
					initUI();
				}
			} else if (v == mBtDone) {
				// With nothing learned there is nothing to save, so a toast is shown.
				if (mKeyArray.size() == 0) {
					Toast.makeText(ModelLearnActivity.this,
							R.string.file_not_exit, Toast.LENGTH_SHORT).show();
				} else {
					mTvStatus.setText(null);
					new PostFormTask().execute();
				}
			}
		}
	};

	class SingleLearnTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the buttons are locked and mLoopFlag
			// is set before the loop first checks it.
			mLearnState = LEARN_STARTED;
			mTvStatus.setText(R.string.status_input);
			changeButtonStatus();

			if (mIrDecoder == null) {
				mIrDecoder = new IRDecoder();
			}
			mIrDecoder.startRecord();
			mLoopFlag = true;
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			XLog.v(TAG, "start run");
			int result = 0;
			int predata = 0;
			int nowdata = 0;
			boolean writeflag = false;
			// Drops audio left from an earlier attempt so the decode sees only this recording.
			mIrDecoder.clearAudioList();
			// a new list: the last learn may have left the null of a failed decode
			mIrCodeList = new ArrayList<Double>();

			// Record while the signal is above the threshold; decode once it drops or the buffer is full
			while (mLoopFlag) {
				mIrDecoder.readAudioBuffer();
				nowdata = mIrDecoder.getAudioAverage();
				XLog.v(TAG, "nowdata = " + nowdata);
				this.publishProgress(Integer.valueOf(nowdata));
				// Once one read averages above 1000, writeflag stays on and every later buffer is
				// kept until the burst ends.
				if (nowdata > 1000) {
					XLog.v(TAG, "nowdata > 1000");
					writeflag = true;
				}

				if (writeflag) {
					mIrDecoder.addAudio2List();
				}

				// The burst ends after two reads in a row below 1000 once writing has started, or
				// when 20000 items are stored. Example: averages 200, 1500, 1800, 600, 400 start
				// writing at 1500 and decode at 400, because 600 and 400 are both below 1000.
				if (((predata < 1000) && (nowdata < 1000) && writeflag)
						|| (mIrDecoder.getAudioListSize() >= 20000)) {
					XLog.v(TAG, "Read audio buffer has stopped");
					writeflag = false;
					List<Integer> rawlist = mIrDecoder.getAllPulseList();
					mIrCodeList = mIrDecoder.getIrList(rawlist);

					// On a failed decode, the audio is cleared and the loop keeps listening, so
					// the next loud read starts a new capture.
					if (mIrCodeList != null) {
						mLoopFlag = false;
						String key = CommandKeyManager.getCommandCode(
								mDeviceId, mIndex);
						// Both files are named after the command code, so Test finds the .wav
						// through the same code.
						ParseConfig.writePulseFile(mIrCodeList, LEARNPATH + File.separator
								+ mModel + File.separator, key + ".w");
						XLog.v(TAG, "wave file path = " + LEARNPATH + File.separator +
								mModel + File.separator + key + ".wav");
						ParseConfig.writeWavFile(LEARNPATH + File.separator + mModel
								+ File.separator + key + ".wav", mIrCodeList);
						saveKeyArray(key);
						result = 1;
						break;
					} else {
						mIrDecoder.clearAudioList();
					}
				}
				// Keeps the previous average for the two-reads end check.
				predata = nowdata;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = 0;
			// Maps the average to 0–100. For example, 4500 gives 45, and anything at or above
			// 10000 gives 100.
			if (values[0] < 10000) {
				progress = values[0] / 100;
			} else if (values[0] >= 10000) {
				progress = 100;
			}
			mProgress.setProgress(progress);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The recorder is stopped but not released, so another learn can start it again. A
			// result of 0 (the loop was stopped) leaves the "input" status text in place.
			mLearnState = LEARN_STOPPED;
			changeButtonStatus();
			mIrDecoder.stopRecord();
			if (result == 1) {
				mTvStatus.setText(R.string.status_success);
				mProgress.setProgress(0);
			}
		}

	}

	class PostFormTask extends AsyncTask<Void, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			AlertDialogUtil.createProgressDialog(ModelLearnActivity.this, 
					getResources().getString(R.string.upload));
			super.onPreExecute();
		}
		
		/**
		 * result: 1 success; 0 failure
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			// Writes the learned codes to the list file in the model folder and always returns 1.
			ParseConfig.writeCommandKey(mKeyArray, LEARNPATH + File.separator
					+ mModel + File.separator, COMMANDKEY);
			
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			AlertDialogUtil.cancelProgressDialog();
			if (result == 1) {
				Model model = new Model();
				model.setRemoteid(1234);
				model.setPath(LEARNPATH + File.separator + mModel
						+ File.separator);
				ModelService ms = new ModelService(ModelLearnActivity.this);
				FlowService flowService = new FlowService(ModelLearnActivity.this);
				// The model name is the brand, then the device label, then a number: the smallest
				// deleted flow number when it is non-zero, otherwise getFlow. For example,
				// deleteflow 3 ends the name in 3.
				int deleteflow = flowService.getMinDeleteFlow(mDeviceId);
				if (deleteflow != 0) {
					model.setModelname(mBrand
							+ getStringByDeviceid(mDeviceId) + deleteflow);
				}else{
					model.setModelname(mBrand
							+ getStringByDeviceid(mDeviceId) + flowService.getFlow(mDeviceId));
				}
				
				ms.saveModel(model, mDeviceId);
				Intent intent = new Intent(ModelLearnActivity.this,
						ControlActivity.class);
				// ControlActivity receives the device id under the same "deviceid" key this screen
				// reads.
				intent.putExtra(DEVICEID, mDeviceId);
				startActivity(intent);
				finish();
			} else if (result == 0) {
				NetUtil.alertWaring(ModelLearnActivity.this);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
