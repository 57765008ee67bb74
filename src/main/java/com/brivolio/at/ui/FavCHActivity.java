/*
 * Shows up to six saved favourite entries for one device, remote and model. Each entry plays as a
 * sequence of sound files, one character every 500 ms, when its label is tapped or, in rotation,
 * when the phone is shaken. Long-pressing a label swaps it for an edit field, and the next touch
 * on the screen background saves every open edit through CHService and reloads the list. The list
 * chs, the six label/edit pairs and the folder in path are shared state: playback reads path and
 * the labels, shake rotation reads chs, and renaming rewrites both.
 */
package com.brivolio.at.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.db.CHService;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.Model;
import com.brivolio.at.listener.ShakeListener;
import com.brivolio.at.utils.AlertDialogUtil;
import com.brivolio.at.utils.MediaPlayerUtil;
import com.brivolio.at.utils.TipHelper;

import java.util.List;

/**
 * The activity is its own click, long-click, key and shake listener, so every slot view routes
 * back to the switch statements below by view id.
 */
public class FavCHActivity extends Activity implements ShakeListener.OnShakeListener,View.OnClickListener,View.OnKeyListener,View.OnLongClickListener{
	private Button btn_left;
	private Button btn_right;
	private TextView title_textview;
	private GridView gridView;
	private TextView img1,img2,img3,img4,img5,img6;
	private EditText edit1,edit2,edit3,edit4,edit5,edit6;
	private CHService chService;
	/**
	 * Time in milliseconds of the last shake that was acted on; 0 means no shake has been accepted
	 * yet.
	 */
	private long lastshake = 0;
	/**
	 * Favourites as returned by getfavch; slot N shows entry N-1, and the rename and shake code
	 * index it by the same position.
	 */
	private List<String> chs;
	private int deviceid;
	private int remoteid;
	private int modelid;
	/**
	 * Folder prefix taken from the matching model and prepended directly to each sound file name,
	 * so it must carry its own trailing separator.
	 */
	private String path;
	private ShakeListener shakeListener;

	private ProgressDialog progressDialog;
	/**
	 * Position in chs of the favourite the next accepted shake plays; it wraps to 0 after the last
	 * entry or after the sixth.
	 */
	private int shakecount = 0;
	/**
	 * Scratch values used while committing one edit field in onTouchEvent.
	 */
	private String oldfav;
	private String newfav;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_ch);
		// The three ids select whose favourites load; without extras they stay 0.
		Bundle b = getIntent().getExtras();
		if(b != null){
			deviceid = b.getInt("deviceid");
			remoteid = b.getInt("remoteid");
			modelid = b.getInt("modelid");
		}
		initData();
		// Started after initData because onShake reads chs, which initData fills.
		registerShaker();
	}
	private void initData() {
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("loading...");
		
		
		btn_left = (Button) findViewById(R.id.button_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.button_right);
		btn_right.setVisibility(View.INVISIBLE);
		title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setVisibility(View.VISIBLE);
		title_textview.setText(getResources().getString(R.string.favlist));
		
		chService = new CHService(this);
		
		 chs = chService.getfavch(deviceid , remoteid, modelid);
		// The model's own folder: a downloaded remote's or a learned one's.
		for (Model model : new ModelService(this).getModels(deviceid)) {
			// If several models share the pid, the last one in the list wins; if none matches,
			// path is never assigned.
			if (model.getPid() == modelid) {
				path = model.getPath();
			}
		}
		
		img1 = (TextView) findViewById(R.id.img1);
		img2 = (TextView) findViewById(R.id.img2);
		img3 = (TextView) findViewById(R.id.img3);
		img4 = (TextView) findViewById(R.id.img4);
		img5 = (TextView) findViewById(R.id.img5);
		img6 = (TextView) findViewById(R.id.img6);
		
		// Only the first six entries get a label; with fewer, the remaining labels keep whatever
		// the layout gives them.
		for(int i = 0; i< chs.size() ;i++){
			if(i==0){
				img1.setText(chs.get(i));
			}
			if(i==1){
				img2.setText(chs.get(i));
			}
			if(i==2){
				img3.setText(chs.get(i));
			}
			if(i==3){
				img4.setText(chs.get(i));
			}
			if(i==4){
				img5.setText(chs.get(i));
			}
			if(i==5){
				img6.setText(chs.get(i));
			}
		}
		
		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);
		img5.setOnClickListener(this);
		img6.setOnClickListener(this);
		
		img1.setOnLongClickListener(this);
		img2.setOnLongClickListener(this);
		img3.setOnLongClickListener(this);
		img4.setOnLongClickListener(this);
		img5.setOnLongClickListener(this);
		img6.setOnLongClickListener(this);
		
		edit1 = (EditText) findViewById(R.id.edit1);
		edit2 = (EditText) findViewById(R.id.edit2);
		edit3 = (EditText) findViewById(R.id.edit3);
		edit4 = (EditText) findViewById(R.id.edit4);
		edit5 = (EditText) findViewById(R.id.edit5);
		edit6 = (EditText) findViewById(R.id.edit6);
		// Each edit field reports its keys here so that Enter can close the soft keyboard.
		edit1.setOnKeyListener(this);
		edit2.setOnKeyListener(this);
		edit3.setOnKeyListener(this);
		edit4.setOnKeyListener(this);
		edit5.setOnKeyListener(this);
		edit6.setOnKeyListener(this);
	}

	public void registerShaker() {
	    shakeListener = new ShakeListener(this);  
	    shakeListener.setOnShakeListener(this);
	    shakeListener.start();
	}
	
	public void removeShaker() {
		shakeListener.stop();
	}
	
	/**
	 * Accepts at most one shake per 3 seconds. Example: shakes at t=10000 and t=11500 ms: the
	 * first plays because lastshake starts at 0, the second has dur 1500 and is ignored without
	 * moving lastshake, so a third at 13100 (dur 3100) plays.
	 */
	public void onShake() {
		long crushake = System.currentTimeMillis();
		
		long dur = crushake - lastshake;
		
		if((lastshake == 0) || (dur > 3000)){
			lastshake = crushake;
			 if(dur > 3000){
				 // Plays chs[shakecount] character by character; with an empty list a shake only
				 // vibrates.
				 if(chs.size() > 0  && chs.size() >shakecount){
					 String fav = chs.get(shakecount);
						
						char[]arr = fav.toCharArray();
						for(int i = 0;i<arr.length;i++){
							// Each character is posted i*500 ms later on a Handler for this
							// thread, so "12.5" plays '1' at 0, '2' at 500, '.' at 1000 and '5' at
							// 1500 ms.
							new Handler().postDelayed(new SendWav(arr[i]+""), i*500);
						}
				 }

				// Vibrates for 1000 ms on every accepted shake, whether or not anything played.
				TipHelper.Vibrate(this, 1000);
	  
				// Example with three favourites: shakecount goes 0, 1, 2, then 3 >= size resets it
				// to 0. With eight entries the >5 check turns 6 into 0, so only the six visible
				// slots rotate.
				shakecount = shakecount + 1;
				
				if(shakecount>=chs.size()){
					shakecount = 0;
				}
				
				if(shakecount > 5){
						shakecount = 0;
				}
		
			 }
		}
	}

	@Override
	public void onClick(View v) {
		// Each slot plays the text its label shows now, so a renamed entry plays its new text even
		// before chs is reloaded.
		switch(v.getId()){
		case R.id.button_left:
			// Shake detection stops before leaving, so no shake plays after finish.
			shakeListener.stop();
			finish();
			break;
		case R.id.img1:
			String fav1 = img1.getText().toString();
			char[] arr1 = fav1.toCharArray();
			for(int i = 0;i<arr1.length;i++){
				new Handler().postDelayed(new SendWav(arr1[i]+""), i*500);
			}
			break;
		case R.id.img2:
			String fav2 = img2.getText().toString();
			char[] arr2 = fav2.toCharArray();
			for(int i = 0;i<arr2.length;i++){
				new Handler().postDelayed(new SendWav(arr2[i]+""), i*500);
			}
			break;
		case R.id.img3:
			String fav3 = img3.getText().toString();
			char[] arr3 = fav3.toCharArray();
			for(int i = 0;i<arr3.length;i++){
				new Handler().postDelayed(new SendWav(arr3[i]+""), i*500);
			}
			break;
		case R.id.img4:
			String fav4 = img4.getText().toString();
			char[] arr4 = fav4.toCharArray();
			for(int i = 0;i<arr4.length;i++){
				new Handler().postDelayed(new SendWav(arr4[i]+""), i*500);
			}
			break;
		case R.id.img5:
			String fav5 = img5.getText().toString();
			char[] arr5 = fav5.toCharArray();
			for(int i = 0;i<arr5.length;i++){
				new Handler().postDelayed(new SendWav(arr5[i]+""), i*500);
			}
			break;
		case R.id.img6:
			String fav6 = img6.getText().toString();
			char[] arr6 = fav6.toCharArray();
			for(int i = 0;i<arr6.length;i++){
				new Handler().postDelayed(new SendWav(arr6[i]+""), i*500);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the detection that onPause stopped.
		shakeListener.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A shake only counts while this screen is in front.
		removeShaker();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeShaker();
	}
	/**
	 * Runnable carrying one character to sendWavByString, so each delayed post plays exactly one
	 * character.
	 */
	class SendWav implements Runnable{
		String num;
		public SendWav(String num){
			this.num = num;
		}
		public void run() {
			sendWavByString(num);
		}
	}
	/**
	 * Maps '0' to '9' onto path+"1200.wav" through path+"1209.wav" and '.' onto path+"1210.wav";
	 * any other character, such as a letter or a space, plays nothing. The checks run one after
	 * another and at most one matches.
	 */
	public void sendWavByString(String num){
			if("0".equals(num)){
				MediaPlayerUtil.play(path+"1200.wav");
			}
			if("1".equals(num)){
				MediaPlayerUtil.play(path+"1201.wav");
			}
			if("2".equals(num)){
				MediaPlayerUtil.play(path+"1202.wav");
			}
			if("3".equals(num)){
				MediaPlayerUtil.play(path+"1203.wav");
			}
			if("4".equals(num)){
				MediaPlayerUtil.play(path+"1204.wav");
			}
			if("5".equals(num)){
				MediaPlayerUtil.play(path+"1205.wav");
			}
			if("6".equals(num)){
				MediaPlayerUtil.play(path+"1206.wav");
			}
			if("7".equals(num)){
				MediaPlayerUtil.play(path+"1207.wav");
			}
			if("8".equals(num)){
				MediaPlayerUtil.play(path+"1208.wav");
			}
			if("9".equals(num)){
				MediaPlayerUtil.play(path+"1209.wav");
			}
			if(".".equals(num)){
				MediaPlayerUtil.play(path+"1210.wav");
			}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down that reaches the activity, not consumed by a child view, commits every
		// edit field open at that moment. Several can be open at once because a long press never
		// closes the others.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(edit1.getVisibility() == View.VISIBLE){
				// The old value comes from chs at the slot's position, so this relies on chs order
				// still matching the slot the edit was opened for.
				oldfav=chs.get(0);
				newfav=edit1.getText().toString().trim();
				// Whitespace-only input trims to empty and is refused; the field stays open.
				if(newfav.length()>0){
					// A new value already in the list is refused unless it equals the old one, so
					// saving unchanged text passes and writes old equal to new.
					if(!oldfav.equals(newfav)&&chs.contains(newfav)){
						AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chexist));
					}else{
						img1.setText(newfav);
						// The row is matched by its old value together with deviceid and modelid;
						// remoteid is not passed here.
						chService.updatefavch(oldfav,newfav,deviceid,modelid);
						edit1.setVisibility(View.INVISIBLE);
						img1.setVisibility(View.VISIBLE);
					}
					
				}else{
					AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chnotempty));
				}
			}
			
			if(edit2.getVisibility() == View.VISIBLE){
				oldfav=chs.get(1);
				newfav=edit2.getText().toString().trim();
				if(newfav.length()>0){
					if(!oldfav.equals(newfav)&&chs.contains(newfav)){
						AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chexist));
					}else{
						img2.setText(newfav);
						chService.updatefavch(oldfav,newfav,deviceid,modelid);
						edit2.setVisibility(View.INVISIBLE);
						img2.setVisibility(View.VISIBLE);
					}
					
				}else{
					AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chnotempty));
				}
			}
			if(edit3.getVisibility() == View.VISIBLE){
				oldfav=chs.get(2);
				newfav=edit3.getText().toString().trim();
				if(newfav.length()>0){
					if(!oldfav.equals(newfav)&&chs.contains(newfav)){
						AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chexist));
					}else{
						img3.setText(newfav);
						chService.updatefavch(oldfav,newfav,deviceid,modelid);
						edit3.setVisibility(View.INVISIBLE);
						img3.setVisibility(View.VISIBLE);
					}
					
				}else{
					AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chnotempty));
				}
			}
			if(edit4.getVisibility() == View.VISIBLE){
				oldfav=chs.get(3);
				newfav=edit4.getText().toString().trim();
				if(newfav.length()>0){
					if(!oldfav.equals(newfav)&&chs.contains(newfav)){
						AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chexist));
					}else{
						img4.setText(newfav);
						chService.updatefavch(oldfav,newfav,deviceid,modelid);
						edit4.setVisibility(View.INVISIBLE);
						img4.setVisibility(View.VISIBLE);
					}
					
				}else{
					AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chnotempty));
				}
			}
			if(edit5.getVisibility() == View.VISIBLE){
				oldfav=chs.get(4);
				newfav=edit5.getText().toString().trim();
				if(newfav.length()>0){
					if(!oldfav.equals(newfav)&&chs.contains(newfav)){
						AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chexist));
					}else{
						img5.setText(newfav);
						chService.updatefavch(oldfav,newfav,deviceid,modelid);
						edit5.setVisibility(View.INVISIBLE);
						img5.setVisibility(View.VISIBLE);
					}
					
				}else{
					AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chnotempty));
				}
			}
			if(edit6.getVisibility() == View.VISIBLE){
				oldfav=chs.get(5);
				newfav=edit6.getText().toString().trim();
				if(newfav.length()>0){
					if(!oldfav.equals(newfav)&&chs.contains(newfav)){
						AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chexist));
					}else{
						img6.setText(newfav);
						chService.updatefavch(oldfav,newfav,deviceid,modelid);
						edit6.setVisibility(View.INVISIBLE);
						img6.setVisibility(View.VISIBLE);
					}
					
				}else{
					AlertDialogUtil.alertMessage(this, getResources().getString(R.string.chnotempty));
				}
			}
			// Reloaded after all slots are handled, so the next touch, the duplicate check and
			// shake rotation see the saved names. Commits within this same touch still compare
			// against the list as it was before it.
			chs = chService.getfavch(deviceid , remoteid, modelid);
		}
		// Returns false so the touch is not consumed.
		return false;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter only hides the soft keyboard and saves nothing; saving waits for the next
		// background touch. Returning false still lets the field handle the key.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus supplies the window token of the focused edit field.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			shakeListener.stop();
			finish();
			break;
		case R.id.img1:
			String txt = img1.getText().toString();
			// Empty slots cannot be edited, which keeps each open edit field tied to an existing
			// chs entry.
			if(txt != null && txt.length() > 0){
				img1.setVisibility(View.INVISIBLE);
				edit1.setVisibility(View.VISIBLE);
				// The field starts with the current text and the caret at its end.
				edit1.setText(img1.getText());
				edit1.setSelection(img1.getText().length());
			}
			break;
		case R.id.img2:
			String txt2 = img2.getText().toString();
			if(txt2 != null && txt2.length() > 0){
				img2.setVisibility(View.INVISIBLE);
				edit2.setVisibility(View.VISIBLE);
				edit2.setText(img2.getText());
				edit2.setSelection(img2.getText().length());
			}
			break;
		case R.id.img3:
			String txt3 = img3.getText().toString();
			if(txt3 != null && txt3.length() > 0){
				img3.setVisibility(View.INVISIBLE);
				edit3.setVisibility(View.VISIBLE);
				edit3.setText(img3.getText());
				edit3.setSelection(img3.getText().length());
			}
			break;
		case R.id.img4:
			String txt4 = img4.getText().toString();
			if(txt4 != null && txt4.length() > 0){
				img4.setVisibility(View.INVISIBLE);
				edit4.setVisibility(View.VISIBLE);
				edit4.setText(img4.getText());
				edit4.setSelection(img4.getText().length());
			}
			break;
		case R.id.img5:
			String txt5 = img5.getText().toString();
			if(txt5 != null && txt5.length() > 0){
				img5.setVisibility(View.INVISIBLE);
				edit5.setVisibility(View.VISIBLE);
				edit5.setText(img5.getText());
				edit5.setSelection(img5.getText().length());
			}
			break;
		case R.id.img6:
			String txt6 = img6.getText().toString();
			if(txt6 != null && txt6.length() > 0){
				img6.setVisibility(View.INVISIBLE);
				edit6.setVisibility(View.VISIBLE);
				edit6.setText(img6.getText());
				edit6.setSelection(img6.getText().length());
			}
			break;
		}
		// Returning true consumes the long press, so the same press does not also trigger onClick
		// and play the entry.
		return true;
	}
}
