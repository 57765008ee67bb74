/*
 * Runs a remote-control screen for the list of saved models, where each key press plays a sound
 * file from the current model's path and vibrates. Field num indexes the model on show, and its
 * device id picks one of three key layouts. A horizontal fling changes num, rebuilds the layout
 * through loadxmlByDevice and initData, and redraws the row of position dots. Digit presses are
 * joined into a channel number by recordCH and saved three seconds later by a Timer task, while
 * the channel up and down keys save at once, and each save credits the elapsed time to the
 * previous channel. A shake after a volume or channel key opens CameraActivity with that key's
 * sound path, and with no saved models the screen forwards to a setup screen instead.
 */
package com.brivolio.at.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.db.CHService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.AllData;
import com.brivolio.at.entity.Model;
import com.brivolio.at.listener.ShakeListener;
import com.brivolio.at.utils.AlertDialogUtil;
import com.brivolio.at.utils.MediaPlayerUtil;
import com.brivolio.at.utils.PxUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;
import com.brivolio.at.utils.TipHelper;
import com.brivolio.at.utils.XLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance handles every key click, the shake callback and the gesture callbacks, so shared
 * fields such as deviceid, num and path are read by all of them.
 */
public class ControlActivity extends BaseActivity implements View.OnClickListener,
		Runnable, ShakeListener.OnShakeListener, GestureDetector.OnGestureListener {
	private Button btn_dvd_stop, btn_speedback, btn_speedforward, btn_play,
			btn_nav, btn_adddevice;
	private Button voladd, voldel, chleft, chright, btn_input, btn_fav,
			btn_off, btn_dvdio, button_left, button_right, btn_deletedevice;
	private Button no0, no1, no2, no3, no4, no5, no6, no7, no8, no9, nopoint,
			btn_question, btn_backview, btn_menu, btn_middle;
	private Button up, down, left, right;
	private TextView title_textview;
	private EditText title_edittext;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private ImageView dot1, dot2, dot3, dot4, corver;
	private SlidingDrawer slidingDrawer1;
	private Button handle;
	/**
	 * Starts as TV, is overwritten by the caller's extra, then by the selected model, so after
	 * onCreate it matches models.get(num) whenever models exist.
	 */
	private int deviceid = AllData.TV;

	private String brandid;
	private String brandname;
	/**
	 * Reloaded from the database after a delete, a rename and at the start of every fling, so num
	 * always indexes the latest list.
	 */
	private List<Model> models;
	private ModelService modelService;

	private LinearLayout line1, relayout;
	private View view;
	private ShakeListener shakeListener;

	private String path;

	private CHService chService;
	// 记录当前频道
	private String currch;
	/**
	 * Holds the pending delayed channel save; each digit press cancels it and creates a new Timer,
	 * and onDestroy cancels it.
	 */
	private Timer redordfav;
	/**
	 * Digits typed so far, built by recordCH; a delayed save only stores its channel if it still
	 * equals this value.
	 */
	private String chnum;
	/**
	 * The channel that was current before the latest save; its watch time is the one updated.
	 */
	private String lastch;
	/**
	 * Time of the latest channel save; time_last holds the previous one, and their difference is
	 * the watch time of lastch. time_last 0 means nothing has been saved yet on this screen.
	 */
	private long time_start;
	private long time_last;
	private GestureDetector detector;
	/**
	 * Minimum horizontal travel in pixels for a fling to switch models, e.g. a swipe from x=400 to
	 * x=250 moves 150 and counts.
	 */
	final int FLIP_DISTANCE = 100;
	/**
	 * Time of the previous digit press, 0 until the first one; recordCH reads and updates it.
	 */
	private long lastpress;
	private ImageView imgscroll;

	/**
	 * Index of the shown model in models, taken from the "num" extra and 0 otherwise.
	 */
	private int num = 0;
	/**
	 * Which key a shake replays: 1 voladd, 2 voldel, 3 chleft, 4 chright, 0 none. Every click
	 * resets it first, so only a volume or channel key that was the last press arms the shake.
	 */
	private int shakeKey = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Services and the Timer exist before any key can be pressed or any save scheduled.
		modelService = new ModelService(this);
		chService = new CHService(this);
		redordfav = new Timer();

		inflater = getLayoutInflater();
		setContentView(R.layout.control);

		imgscroll = (ImageView) findViewById(R.id.imgslid);

		registerShaker();
		detector = new GestureDetector(this);
		line1 = (LinearLayout) findViewById(R.id.line1);
		button_left = (Button) findViewById(R.id.button_left);
		// Extras are optional; when present they replace deviceid and choose the starting index.
		// Missing int keys read as 0.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			deviceid = bundle.getInt("deviceid");
			brandid = bundle.getString("brandid");
			brandname = bundle.getString("brandname");
			num = bundle.getInt("num");
		}
		// button_left is shown only when a positive device id and both brand strings came in,
		// since its handler passes them back to MatchModel.
		if (deviceid > 0 && brandid != null && brandname != null) {
			button_left.setVisibility(View.VISIBLE);
			button_left.setOnClickListener(this);

		} else {
			button_left.setVisibility(View.INVISIBLE);
		}

		models = getAllModel();
		// With no saved models the screen opens a setup screen picked by the stored device type, 0
		// or 1, and finishes, so initData never runs on an empty list.
		if (models.size() == 0) {
			Intent intent = null;
			int devicetype = SharedPreferencesHelper.getDeviceType(this);
			if (devicetype == 0) {
				intent = new Intent(ControlActivity.this, NationActivity.class);
			} else if (devicetype == 1) {
				intent = new Intent(ControlActivity.this, ZipCodeActivity.class);
			}
			startActivity(intent);
			finish();
		} else {
			// The model's own device id wins over the extra; SET_TOP and DVD get their layouts and
			// every other id gets the TV layout.
			deviceid = models.get(num).getDeviceid();
			if (deviceid == AllData.SET_TOP) {
				view = inflater.inflate(R.layout.control_stb, null);
				line1.addView(view);
			} else if (deviceid == AllData.DVD) {
				view = inflater.inflate(R.layout.control_dvd, null);
				line1.addView(view);
			} else {
				view = inflater.inflate(R.layout.control_tv, null);
				line1.addView(view);
			}
			// initData looks buttons up inside the view just added, so it must come after addView.
			initData();
		}

	}

	protected void onResume() {
		super.onResume();
		// Volume is raised to maximum on every return to this screen, and the shake listener
		// stopped in onPause is started again.
		MediaPlayerUtil.setMaxVolume(this);
		shakeListener.start();
		corver = (ImageView) findViewById(R.id.corver);

	}

	protected void onPause() {
		super.onPause();
		// A shake only counts while this screen is in front.
		shakeListener.stop();
	}

	/**
	 * Cancelling the Timer drops any pending delayed save, so no save task runs after the screen
	 * is gone.
	 */
	protected void onDestroy() {
		super.onDestroy();
		shakeKey = 0;
		shakeListener.stop();
		redordfav.cancel();
	}

	/**
	 * Binds listeners for whatever layout line1 holds; it runs again after each layout swap
	 * because loadxmlByDevice discards the old views. The DVD block binds transport keys that only
	 * the DVD layout has.
	 */
	private void initData() {

		if (deviceid == AllData.DVD) {
			btn_nav = (Button) findViewById(R.id.btn_nav);
			btn_nav.setOnClickListener(this);
			btn_dvd_stop = (Button) findViewById(R.id.btn_dvd_stop);
			btn_speedback = (Button) findViewById(R.id.btn_speedback);
			btn_play = (Button) findViewById(R.id.btn_play);
			btn_speedforward = (Button) findViewById(R.id.btn_speedforward);

			btn_dvd_stop.setOnClickListener(this);
			btn_speedback.setOnClickListener(this);
			btn_play.setOnClickListener(this);
			btn_speedforward.setOnClickListener(this);
		}

		// The title shows the current model's name; tapping it starts the rename handled in
		// onClick and onTouchEvent.
		title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setText(models.get(num).getModelname());
		title_textview.setOnClickListener(this);
		title_edittext = (EditText) findViewById(R.id.title_edittext);
		btn_nav = (Button) findViewById(R.id.btn_nav);
		btn_nav.setOnClickListener(this);
		button_right = (Button) findViewById(R.id.button_right);
		button_right.setOnClickListener(this);
		btn_middle = (Button) findViewById(R.id.btn_middle);
		btn_adddevice = (Button) findViewById(R.id.btn_adddevice);
		btn_deletedevice = (Button) findViewById(R.id.btn_deletedevice);
		btn_menu = (Button) findViewById(R.id.btn_menu);
		btn_backview = (Button) findViewById(R.id.btn_backview);

		btn_middle.setOnClickListener(this);
		btn_adddevice.setOnClickListener(this);
		btn_deletedevice.setOnClickListener(this);
		btn_menu.setOnClickListener(this);
		btn_backview.setOnClickListener(this);
		up = (Button) findViewById(R.id.up);
		down = (Button) findViewById(R.id.down);
		left = (Button) findViewById(R.id.left);
		right = (Button) findViewById(R.id.right);
		up.setOnClickListener(this);
		down.setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		voladd = (Button) findViewById(R.id.voladd);
		voldel = (Button) findViewById(R.id.voldel);
		chleft = (Button) findViewById(R.id.chleft);
		chright = (Button) findViewById(R.id.chright);
		voladd.setOnClickListener(this);
		voldel.setOnClickListener(this);
		chleft.setOnClickListener(this);
		chright.setOnClickListener(this);
		no0 = (Button) findViewById(R.id.no0);
		no1 = (Button) findViewById(R.id.no1);
		no2 = (Button) findViewById(R.id.no2);
		no3 = (Button) findViewById(R.id.no3);
		no4 = (Button) findViewById(R.id.no4);
		no5 = (Button) findViewById(R.id.no5);
		no6 = (Button) findViewById(R.id.no6);
		no7 = (Button) findViewById(R.id.no7);
		no8 = (Button) findViewById(R.id.no8);
		no9 = (Button) findViewById(R.id.no9);
		nopoint = (Button) findViewById(R.id.nopoint);
		no0.setOnClickListener(this);
		no1.setOnClickListener(this);
		no2.setOnClickListener(this);
		no3.setOnClickListener(this);
		no4.setOnClickListener(this);
		no5.setOnClickListener(this);
		no6.setOnClickListener(this);
		no7.setOnClickListener(this);
		no8.setOnClickListener(this);
		no9.setOnClickListener(this);
		nopoint.setOnClickListener(this);

		relayout = (LinearLayout) findViewById(R.id.relayout);
		// The dots and the sound path are refreshed for the model at num, so every key appends its
		// file name to this model's path, e.g. path + "1111.wav" for up.
		changeDrawable(num, models.size());
		path = models.get(num).getPath();
		slidingDrawerListen();
	}

	public void run() {
	}

	public void onClick(View v) {
		Intent jumpTo = null;
		// Reset before the switch so that a shake only replays a volume or channel key pressed
		// last.
		shakeKey = 0;

		// Stays 0 for every key that is not a digit; for digits it is the press time handed to
		// recordCH.
		long t = 0;
		// 记录数字键
		if (isNumKey(v.getId())) {
			// 停止之前的频道操作
			redordfav.cancel();
			// 重新启动
			redordfav = new Timer();
			// Dropping the old Timer cancels any save scheduled by an earlier digit, so only the
			// latest digit's save can fire.
			t = System.currentTimeMillis();
		}

		switch (v.getId()) {

		case R.id.button_right:

			Intent intent = new Intent(this, HelpActivity.class);
			this.startActivity(intent);

			break;
		// Swaps the title for an edit box prefilled with the model name and puts the cursor at its
		// end; the new name is committed by the next touch in onTouchEvent.
		case R.id.title_textview:
			title_textview.setVisibility(View.INVISIBLE);
			title_edittext.setVisibility(View.VISIBLE);
			title_edittext.setText(models.get(num).getModelname());
			if (models.get(num).getModelname() != null) {
				title_edittext.setSelection(models.get(num).getModelname()
						.length());
			}
			break;
		case R.id.button_left:
			// Returns to MatchModel with the same device and brand this screen was opened with,
			// and closes this screen.
			jumpTo = new Intent(ControlActivity.this, MatchModel.class);
			jumpTo.putExtra("deviceid", deviceid);
			jumpTo.putExtra("brandid", brandid);
			jumpTo.putExtra("brandname", brandname);
			startActivity(jumpTo);
			finish();
			break;
		case R.id.btn_backview:
			MediaPlayerUtil.play(path + "1108.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.btn_menu:
			MediaPlayerUtil.play(path + "1315.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.btn_nav:
			// Opens a popup holding the device's extra keys; their listeners are bound inside
			// showPopupWindow.
			showPopupWindow();
			break;
		case R.id.voladd:
			// Arms a shake to replay this same sound through CameraActivity.
			shakeKey = 1;
			MediaPlayerUtil.play(path + "1105.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.voldel:
			shakeKey = 2;
			MediaPlayerUtil.play(path + "1106.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.up:
			MediaPlayerUtil.play(path + "1111.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.left:
			MediaPlayerUtil.play(path + "1113.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.btn_middle:
			MediaPlayerUtil.play(path + "1115.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.right:
			MediaPlayerUtil.play(path + "1114.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.down:
			MediaPlayerUtil.play(path + "1112.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.chright:
			// A DVD plays its own sound for this key. With a known channel the next one is saved
			// at once: "12" gives "13", and "5.1" gives "6.1" because the float path adds 1 to the
			// whole part. A channel that is not a number throws NumberFormatException, which is
			// caught below and also skips the vibration.
			try {
				shakeKey = 4;
				if (deviceid == AllData.DVD) {
					MediaPlayerUtil.play(path + "1304.wav");
				} else {
					MediaPlayerUtil.play(path + "1109.wav");
				}
				if (currch != null) {
					String chanel = "";
					if (currch.contains(".")) {
						chanel = String.valueOf(Float.parseFloat(currch) + 1);
					} else {
						chanel = String.valueOf(Integer.parseInt(currch) + 1);
					}
					recordAtOnce(chanel);
				}
				TipHelper.Vibrate(ControlActivity.this, 500);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case R.id.chleft:
			// Stepping down saves only a valid result: "2.5" gives "1.5", but "1.5" gives 0.5 and
			// "1" gives 0, and neither is saved. A leading "." is padded in place, so ".5" is
			// stored back into currch as "0.5".
			try {
				shakeKey = 3;
				if (deviceid == AllData.DVD) {
					MediaPlayerUtil.play(path + "1301.wav");
				} else {
					MediaPlayerUtil.play(path + "1110.wav");
				}

				if (currch != null) {
					String chanel = "";
					// 判断当前频道中是否包含"."
					if (currch.contains(".")) {
						// 判断当前频道是否以"."开头
						if (currch.startsWith(".")) {
							currch = "0" + currch;
						}
						float channel = Float.parseFloat(currch) - 1;
						if (channel > 1) {
							chanel = String.valueOf(channel);
							recordAtOnce(chanel);
						}
					} else {
						int channel = Integer.parseInt(currch) - 1;
						if (channel > 0) {
							chanel = String.valueOf(channel);
							recordAtOnce(chanel);
						}
					}
				}
				TipHelper.Vibrate(ControlActivity.this, 500);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		// These transport keys exist only in the DVD layout and act only when the device is DVD.
		case R.id.btn_speedback:
			if (deviceid == AllData.DVD) {
				MediaPlayerUtil.play(path + "1302.wav");
				TipHelper.Vibrate(ControlActivity.this, 500);
			}
			break;
		case R.id.btn_play:
			if (deviceid == AllData.DVD) {
				MediaPlayerUtil.play(path + "1307.wav");
				TipHelper.Vibrate(ControlActivity.this, 500);
			}
			break;
		case R.id.btn_dvd_stop:
			if (deviceid == AllData.DVD) {
				MediaPlayerUtil.play(path + "1308.wav");
				TipHelper.Vibrate(ControlActivity.this, 500);
			}
			break;
		case R.id.btn_speedforward:
			if (deviceid == AllData.DVD) {
				MediaPlayerUtil.play(path + "1303.wav");
				TipHelper.Vibrate(ControlActivity.this, 500);
			}
			break;

		case R.id.btn_adddevice: {
			// Adding a device goes to the same setup screen as the empty-list case in onCreate,
			// then this screen finishes.
			Intent addintent = null;
			int devicetype = SharedPreferencesHelper.getDeviceType(this);
			if (devicetype == 0) {
				addintent = new Intent(ControlActivity.this, NationActivity.class);
			} else if (devicetype == 1) {
				addintent = new Intent(ControlActivity.this, ZipCodeActivity.class);
			}
			startActivity(addintent);
			finish();
		}
			break;

		case R.id.btn_deletedevice: {
			// The confirm dialog names the current model. On OK the model and its favourite
			// channels are deleted by pid and the list is reloaded.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.delete)
					+ models.get(num).getModelname() + "?");
			builder.setPositiveButton(getResources().getString(
					android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ModelService modelservice = new ModelService(
							ControlActivity.this);
					CHService chservice = new CHService(ControlActivity.this);
					Model model = models.get(num);
					modelservice.delete(model.getPid());
					chservice.delFav(model.getPid());
					models = getAllModel();
					if (models.size() == 0) {
						Intent intent = null;
						int devicetype = SharedPreferencesHelper
								.getDeviceType(ControlActivity.this);
						if (devicetype == 0) {
							intent = new Intent(ControlActivity.this,
									NationActivity.class);
						} else if (devicetype == 1) {
							intent = new Intent(ControlActivity.this,
									ZipCodeActivity.class);
						}
						startActivity(intent);
						finish();
					} else {
						// If the deleted model was last, num steps back: with 3 models, deleting
						// index 2 leaves size 2, so num becomes 1. The layout is then rebuilt for
						// the model now at num.
						if (num == models.size()) {
							num = num - 1;
						}
						deviceid = models.get(num).getDeviceid();
						loadxmlByDevice(deviceid);
					}
					XLog.i("T", "deviceid==" + deviceid);
				}
			});
			builder.setNegativeButton(getResources().getString(
					android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.show();
		}
			break;
		case R.id.no1:
			// Each digit plays its own sound; recordCH then merges it with earlier digits, and
			// record schedules the save of the result three seconds later.
			MediaPlayerUtil.play(path + "1201.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			String ch = recordCH(lastpress, t, chnum, "1");
			record(ch);
			break;
		case R.id.no2:
			MediaPlayerUtil.play(path + "1202.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "2");
			record(ch);
			break;
		case R.id.no3:
			MediaPlayerUtil.play(path + "1203.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "3");
			record(ch);
			break;
		case R.id.no4:
			MediaPlayerUtil.play(path + "1204.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "4");
			record(ch);
			break;
		case R.id.no5:
			MediaPlayerUtil.play(path + "1205.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "5");
			record(ch);
			break;
		case R.id.no6:
			MediaPlayerUtil.play(path + "1206.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "6");
			record(ch);
			break;
		case R.id.no7:
			MediaPlayerUtil.play(path + "1207.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "7");
			record(ch);
			break;
		case R.id.no8:
			MediaPlayerUtil.play(path + "1208.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "8");
			record(ch);
			break;
		case R.id.no9:
			MediaPlayerUtil.play(path + "1209.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "9");
			record(ch);
			break;
		case R.id.no0:
			MediaPlayerUtil.play(path + "1200.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, "0");
			record(ch);
			break;
		case R.id.nopoint:
			MediaPlayerUtil.play(path + "1210.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			ch = recordCH(lastpress, t, chnum, ".");
			record(ch);
			break;
		case R.id.btn_dvdio:
			MediaPlayerUtil.play(path + "1300.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.btn_off:
			MediaPlayerUtil.play(path + "1100.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		case R.id.btn_fav:
			// The target screen depends on whether a favourite preference is stored. When
			// CHService has no favourite channels for this device, remote and model, an alert is
			// shown and nothing is started.
			Intent favintent;
			if (SharedPreferencesHelper.getFav(this) != null) {
				favintent = new Intent(ControlActivity.this, FavCHActivity.class);
			} else {
				favintent = new Intent(ControlActivity.this, FavWarnActivity.class);
			}
			favintent.putExtra("deviceid", deviceid);
			favintent.putExtra("remoteid", models.get(num).getRemoteid());
			favintent.putExtra("modelid", models.get(num).getPid());
			CHService cHService = new CHService(this);
			if (cHService.getfavch(deviceid, models.get(num).getRemoteid(),
					models.get(num).getPid()).isEmpty()) {
				AlertDialogUtil.alertMessage(this,
						getResources().getString(R.string.norecord));
			} else {
				startActivity(favintent);
			}

			break;
		case R.id.btn_input:
			MediaPlayerUtil.play(path + "1120.wav");
			TipHelper.Vibrate(ControlActivity.this, 500);
			break;
		}

	}

	/**
	 * This activity is both owner and callback; the listener is started here and again in every
	 * onResume.
	 */
	public void registerShaker() {
		shakeListener = new ShakeListener(ControlActivity.this);
		shakeListener.setOnShakeListener(ControlActivity.this);
		shakeListener.start();
	}

	/**
	 * Draws one dot per model, at most 10, and highlights index num capped at 9. E.g. 12 models
	 * with num 11 give 10 dots with the last lit; 3 models with num 1 light the middle one.
	 */
	public void changeDrawable(int num, int size) {
		relayout.removeAllViews();
		if (size >= 10) {

			for (int i = 0; i < 10; i++) {
				if (num > 9) {
					num = 9;
				}
				if (i == num) {
					addImg(true);
				} else {
					addImg(false);
				}
			}
		} else {
			for (int i = 0; i < size; i++) {
				if (i == num) {
					addImg(true);
				} else {
					addImg(false);
				}
			}
		}

	}

	/**
	 * The lit dot uses the TV or set-top drawable by device and a shared one otherwise; unlit dots
	 * always use the plain point. Each dot gets 10 margin on both sides.
	 */
	public void addImg(boolean select) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 10;
		p.rightMargin = 10;
		ImageView imageView = new ImageView(this);
		if (select) {
			if (deviceid == AllData.TV) {
				imageView
						.setBackgroundResource(R.drawable.tv_pointselected);
			} else if (deviceid == AllData.SET_TOP) {
				imageView
						.setBackgroundResource(R.drawable.stb_pointselected);
			} else {
				imageView.setBackgroundResource(R.drawable.pointselected);
			}
		} else {
			imageView.setBackgroundResource(R.drawable.point);
		}
		relayout.addView(imageView, p);
	}

	public List<Model> getAllModel() {
		// Each call asks ModelService for a fresh list; callers assign it to models.
		return modelService.getModels();
	}

	/**
	 * Plays path + "1105.wav" when run, reading path at that moment rather than at construction.
	 */
	class TestSend implements Runnable {
		public void run() {
			MediaPlayerUtil.play(path + "1105.wav");
		}
	}

	public String recordCH(long lasttime, long currtime, String lastchnumm,
			String currchnum) {
		// Called with lastpress and chnum. A gap from 500 ms up to but not including 3 s appends
		// the digit, unless the previous number is a lone "0", which is replaced. A gap under 500
		// ms keeps the previous number and ignores the press. Any other gap, or the first press,
		// starts a new number. E.g. "1" at 10,000 and "2" at 11,000 give "12"; a "3" at 15,000
		// gives "3".
		if (lasttime > 0) {
			// lastpress moves to the new press time on every path, including an ignored quick
			// press.
			lastpress = currtime;
			long longth = currtime - lasttime;
			if (longth > 0 && longth < 3 * 1000) {
				if (longth >= 500) {
					// 考虑0的情况
					if (lastchnumm.length() == 1 && lastchnumm.startsWith("0")) {
						chnum = currchnum;
					} else {
						chnum = lastchnumm + currchnum;
					}
				} else {
					chnum = lastchnumm;
				}
			} else {
				chnum = currchnum;
			}
		} else {
			lastpress = currtime;
			chnum = currchnum;
		}

		return chnum;
	}

	/**
	 * The save is delayed so more digits can still extend the number. If it fires while ch still
	 * equals chnum, the first save on this screen stores the channel with no watch time. A later
	 * save credits the time since the previous save to lastch: "12" saved at 100,000 and "7" at
	 * 160,000 update "12" with 60,000.
	 */
	private void record(final String ch) {
		// The model and device the digits were sent to, whatever page shows when the save runs.
		final Model model = models.get(num);
		final int device = deviceid;
		final TimerTask rec = new TimerTask() {
			// Runs on the Timer's own thread; the save runs on the UI thread, where the channel
			// fields also change.
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (ch != null && ch.equals(chnum)) {
							// 记录频道，刷新当前频道
							lastch = currch;
							currch = ch;
							if (time_last == 0) {
								time_start = System.currentTimeMillis();
								// 第一次保存，不需要计算时间
								chService.saveCH(ch, device, model.getRemoteid(), model.getPid(), 0);
								time_last = time_start;
							} else {
								// Shifts the clock before reading it again, so time_start -
								// time_last spans from the previous save to now.
								time_last = time_start;
								time_start = System.currentTimeMillis();

								chService.updateCHwatchtime(lastch, time_start
										- time_last, device);
								chService.saveCH(ch, device, model.getRemoteid(), model.getPid(), 0);
								XLog.i("T", lastch + " watch time:"
										+ (time_start - time_last));
							}
						}
					}
				});
			}
		};
		// 延迟3秒
		redordfav.schedule(rec, 3 * 1000);
	}

	/**
	 * Does the same bookkeeping as the delayed save, but runs at once for the channel up and down
	 * keys, with deviceid and the model read at call time. Any save the Timer still holds for
	 * typed digits stays scheduled.
	 */
	private void recordAtOnce(String ch) {
		if (ch != null) {
			lastch = currch;
			currch = ch;
			time_last = time_start;
			time_start = System.currentTimeMillis();
			chService.updateCHwatchtime(lastch, time_start - time_last,
					deviceid);
			chService.saveCH(ch, deviceid, models.get(num).getRemoteid(),
					models.get(num).getPid(), 0);

			XLog.i("T", lastch + " watch time:" + (time_start - time_last));
		}
	}

	/**
	 * True for the ten digit keys and the point key; these are the only keys that restart the
	 * Timer in onClick.
	 */
	public boolean isNumKey(int id) {
		if ((id == R.id.no0) || (id == R.id.no1) || (id == R.id.no2)
				|| (id == R.id.no3) || (id == R.id.no4) || (id == R.id.no5)
				|| (id == R.id.no6) || (id == R.id.no7) || (id == R.id.no8)
				|| (id == R.id.no9) || (id == R.id.nopoint)) {
			return true;
		}
		return false;
	}

	// 手势监听
	public boolean onTouchEvent(MotionEvent event) {
		// 编辑框显示的时候并且保存的不是当前文本，而是新的设备名字
		if (title_edittext.getVisibility() == View.VISIBLE
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch-down while the edit box shows commits the rename. An unchanged name just
			// closes the editor, and a name that another model already uses shows an alert and
			// leaves the editor open. Otherwise a non-empty name in a focused box is saved by pid
			// and the list is reloaded. Every touch is then passed to the gesture detector.
			String editname = title_edittext.getText().toString().trim();
			if (title_textview.getText().equals(editname)) {
				title_textview.setVisibility(View.VISIBLE);
				title_edittext.setVisibility(View.INVISIBLE);
			} else if (modelService.haveSameName(editname)) {
				AlertDialogUtil.alertMessage(ControlActivity.this, getResources()
						.getString(R.string.devicenameexists));
			} else if (title_edittext.hasFocus() && editname != null
					&& editname.length() > 0) {
				title_textview.setText(editname);
				title_textview.setVisibility(View.VISIBLE);
				title_edittext.setVisibility(View.INVISIBLE);
				modelService.editname(models.get(num).getPid(), editname);
				models = getAllModel();
			}
		}
		return detector.onTouchEvent(event);

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The list is reloaded first so the bounds checks and indexing use current data, and the
		// animation image is chosen by the device shown before the swipe.
		boolean flag = false;
		models = getAllModel();
		// 背景切换
		if (deviceid == AllData.TV) {
			imgscroll.setBackgroundResource(R.drawable.tv_ani);
		} else if (deviceid == AllData.SET_TOP) {
			imgscroll.setBackgroundResource(R.drawable.stb_ani);
		} else {
			imgscroll.setBackgroundResource(R.drawable.dvd_ani);
		}

		// A right-to-left swipe longer than FLIP_DISTANCE moves to the next model unless num is
		// already last. In both directions the layout, path and dots are rebuilt even at the ends
		// of the list, and only swipes past the threshold return true.
		if (e1.getX() - e2.getX() > FLIP_DISTANCE) {
			if (models.size() > 0 && num < models.size() - 1) {
				// 左移，左出
				imgscroll.setVisibility(View.VISIBLE);
				imgscroll.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_in));
				imgscroll.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_out));
				imgscroll.setVisibility(View.INVISIBLE);
				num++;
				title_textview.setText(models.get(num).getModelname());
			}
			deviceid = models.get(num).getDeviceid();
			loadxmlByDevice(deviceid);
			path = models.get(num).getPath();
			changeDrawable(num, models.size());
			flag = true;
		} else if (e2.getX() - e1.getX() > FLIP_DISTANCE) {
			// A left-to-right swipe moves to the previous model when num is above 0.
			if (num > 0) {
				// 右移，右出
				imgscroll.setVisibility(View.VISIBLE);
				imgscroll.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_in));
				imgscroll.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_out));
				imgscroll.setVisibility(View.INVISIBLE);
				num--;
				title_textview.setText(models.get(num).getModelname());
			}
			deviceid = models.get(num).getDeviceid();
			loadxmlByDevice(deviceid);
			path = models.get(num).getPath();
			changeDrawable(num, models.size());
			flag = true;
		}
		return flag;
	}

	public void loadxmlByDevice(int deviceid) {
		// Clears the key area, inflates the layout for the device and rebinds every key, since the
		// old Button fields point at discarded views.
		line1.removeAllViews();
		if (deviceid == AllData.DVD) {
			view = inflater.inflate(R.layout.control_dvd, null);
		} else if (deviceid == AllData.TV) {
			view = inflater.inflate(R.layout.control_tv, null);
		} else if (deviceid == AllData.SET_TOP) {
			view = inflater.inflate(R.layout.control_stb, null);
		}
		line1.addView(view);
		initData();
		line1.invalidate();
	}

	/**
	 * The popup is 80 by 140 dp, anchored top-right with an x offset of width/8 minus half the
	 * popup width; e.g. a 1080 px wide screen gives 135 px minus that half. Its y offset is 105 dp
	 * plus the top of the visible frame, which is where content starts below the status bar.
	 */
	public void showPopupWindow() {
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int state_heght = frame.top;
		LinearLayout linearLayout = null;
		if (deviceid == AllData.TV) {
			linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.popup_tv, null);
		} else if (deviceid == AllData.DVD) {
			linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.popup_dvd, null);
		} else if (deviceid == AllData.SET_TOP) {
			linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.popup_stb, null);
		}
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(PxUtil.dip2px(this, 80));
		popupWindow.setHeight(PxUtil.dip2px(this, 140));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(linearLayout);
		int real_top = PxUtil.dip2px(this, 105);

		popupWindow.showAtLocation((View) findViewById(R.id.btn_nav), Gravity.TOP
				| Gravity.RIGHT, (width / 4 / 2)
				- (PxUtil.dip2px(this, 80) / 2), real_top + state_heght);

		// The popup's keys exist only once it is inflated, so they are bound here on each opening,
		// with a different set per device.
		btn_off = (Button) linearLayout.findViewById(R.id.btn_off);
		btn_off.setOnClickListener(this);
		if (deviceid == AllData.TV) {
			btn_fav = (Button) linearLayout.findViewById(R.id.btn_fav);
			btn_fav.setOnClickListener(this);
			btn_input = (Button) linearLayout.findViewById(R.id.btn_input);
			btn_input.setOnClickListener(this);
		} else if (deviceid == AllData.SET_TOP) {
			btn_fav = (Button) linearLayout.findViewById(R.id.btn_fav);
			btn_fav.setOnClickListener(this);
		} else if (deviceid == AllData.DVD) {
			btn_dvdio = (Button) linearLayout.findViewById(R.id.btn_dvdio);
			btn_dvdio.setOnClickListener(this);
		}

	}

	/**
	 * The drawer handle image switches between open and closed variants for the device. deviceid
	 * is read when the drawer moves, so it follows model changes made after binding.
	 */
	private void slidingDrawerListen() {

		slidingDrawer1 = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		handle = (Button) findViewById(R.id.handle);
		slidingDrawer1
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					public void onDrawerOpened() {
						switch (deviceid) {
						case AllData.TV:
							handle.setBackgroundResource(R.drawable.tv_slid1);
							break;
						case AllData.SET_TOP:
							handle.setBackgroundResource(R.drawable.stb_slid1);
							break;
						case AllData.DVD:
							handle.setBackgroundResource(R.drawable.dvd_slid1);
							break;
						default:
							break;
						}
					}
				});
		slidingDrawer1
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					public void onDrawerClosed() {
						switch (deviceid) {
						case AllData.TV:
							handle.setBackgroundResource(R.drawable.tv_slid);
							break;
						case AllData.SET_TOP:
							handle.setBackgroundResource(R.drawable.stb_slid);
							break;
						case AllData.DVD:
							handle.setBackgroundResource(R.drawable.dvd_slid);
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Does nothing unless a volume or channel key armed shakeKey. It sends the same sound file
	 * that key played, with the DVD variant for channel keys, and stops the listener until
	 * onResume starts it again.
	 */
	public void onShake() {
		Intent intent = new Intent(ControlActivity.this, CameraActivity.class);
		if (shakeKey > 0) {
			if (shakeKey == 1) {
				intent.putExtra("path", path + "1105.wav");
			} else if (shakeKey == 2) {
				intent.putExtra("path", path + "1106.wav");
			} else if (shakeKey == 3) {
				if (deviceid == AllData.DVD) {
					intent.putExtra("path", path + "1301.wav");
				} else {
					intent.putExtra("path", path + "1110.wav");
				}
			} else if (shakeKey == 4) {
				if (deviceid == AllData.DVD) {
					intent.putExtra("path", path + "1304.wav");
				} else {
					intent.putExtra("path", path + "1109.wav");
				}
			}
			startActivity(intent);
			shakeListener.stop();
		}
	}

}
