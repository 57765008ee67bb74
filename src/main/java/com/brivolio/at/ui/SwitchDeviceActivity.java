/*
 * Lets the user pick a device kind. Each of three images opens BrandActivity with a "type" extra
 * of AllData.TV, SET_TOP or DVD and finishes this screen, while the left button returns to
 * ZipCodeActivity. handler maps a country code in a what 1 message to a server root. what 2 and
 * what 3 store rooturl_en only when no server is stored yet, and what 2 also shows the network
 * warning. haveModel reports whether ModelService holds any model.
 */
package com.brivolio.at.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.db.ModelService;
import com.brivolio.at.entity.AllData;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.NetUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;

public class SwitchDeviceActivity extends BaseActivity implements View.OnClickListener {
	private Button button_left;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private TextView title_textview;
	private ImageView corver;
	private ProgressDialog progressDialog;	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switchdevice);
       
		button_left=(Button) findViewById(R.id.button_left);
		button_left.setOnClickListener(this);
		
		imageView1=(ImageView)findViewById(R.id.imageView1);
		imageView2=(ImageView)findViewById(R.id.imageView2);
		imageView3=(ImageView)findViewById(R.id.imageView3);
		title_textview = (TextView) findViewById(R.id.title_textview);
		
		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);
    }

	protected void onResume() {
		super.onResume();
		corver = (ImageView) findViewById(R.id.corver);
	}
	
	public void onClick(View v) {
		// One intent is built before the switch; only the image cases use it, each adding its own
		// type extra.
		Intent intent = new Intent(SwitchDeviceActivity.this, BrandActivity.class);
		switch (v.getId()) {
		case R.id.button_left:
			Intent intent1 = new Intent(this, ZipCodeActivity.class);
				this.startActivity(intent1);
				this.finish();
			break;
		case R.id.imageView1:
			intent.putExtra("type", AllData.TV);
			SwitchDeviceActivity.this.startActivity(intent);
			SwitchDeviceActivity.this.finish();
			break;
		case R.id.imageView2:
			intent.putExtra("type", AllData.SET_TOP);
			SwitchDeviceActivity.this.startActivity(intent);
			SwitchDeviceActivity.this.finish();
			break;
		case R.id.imageView3:
			intent.putExtra("type", AllData.DVD);
			SwitchDeviceActivity.this.startActivity(intent);
			SwitchDeviceActivity.this.finish();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * True when ModelService returns one or more models. A new ModelService is created on every
	 * call.
	 */
	public boolean haveModel(){
		ModelService modelservice=new ModelService(this);
		int count=modelservice.getModels().size();
		if(count>0){
			return true;
			
		}
		else{
			return false;
		}
		
	}

	
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				String countryCode = (String) msg.obj;
				// The null check comes first, so a missing code falls to the else branch. The
				// match is exact: "cn" in lowercase also gets rooturl_en.
				if(countryCode!=null&&countryCode.equals("CN"))
				{	
					SharedPreferencesHelper.setServer(SwitchDeviceActivity.this, URLData.rooturl_cn);
				}else if(countryCode!=null&&countryCode.equals("TW"))
				{
					SharedPreferencesHelper.setServer(SwitchDeviceActivity.this, URLData.rooturl_tw);
				}else{
					 //and other
					SharedPreferencesHelper.setServer(SwitchDeviceActivity.this, URLData.rooturl_en);
					}
				break;
			case 2:
				NetUtil.alertWaring(SwitchDeviceActivity.this);
				progressDialog.dismiss();
				// Keeps any server chosen earlier; only a missing one is set to rooturl_en.
				if(SharedPreferencesHelper.getServer(SwitchDeviceActivity.this)==null){
					SharedPreferencesHelper.setServer(SwitchDeviceActivity.this, URLData.rooturl_en);
				}
				break;
			case 3:
				progressDialog.dismiss();
				if(SharedPreferencesHelper.getServer(SwitchDeviceActivity.this)==null){
					SharedPreferencesHelper.setServer(SwitchDeviceActivity.this, URLData.rooturl_en);
				}
				break;
			}
		}
	};
    
}
