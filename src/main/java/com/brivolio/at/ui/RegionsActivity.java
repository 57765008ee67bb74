/*
 * Lets the user pick a region. Each region row stores a server root URL through
 * SharedPreferencesHelper, then opens ZipCodeActivity and finishes this screen. The left title
 * button goes back to ControlActivity instead, and the right one is hidden. Clicks from all six
 * listening views go through the one onClick switch, keyed on the view id.
 */
package com.brivolio.at.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.entity.URLData;
import com.brivolio.at.utils.SharedPreferencesHelper;

public class RegionsActivity extends OrientationActivity  implements View.OnClickListener{
	
	private TextView text_china;
	private TextView text_taiwan;
	private TextView text_us;
	private TextView text_europe;
	private TextView text_other;
	private Button button_left;
	private Button button_right;
	private TextView title_textview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.regions);
		
		text_china=(TextView)this.findViewById(R.id.text_china);
		text_us=(TextView)this.findViewById(R.id.text_us);
		text_taiwan=(TextView)this.findViewById(R.id.text_taiwan);
		text_europe=(TextView)this.findViewById(R.id.text_europe);
		text_other=(TextView)this.findViewById(R.id.text_other);
		text_china.setOnClickListener(this);
		text_us.setOnClickListener(this);
		text_taiwan.setOnClickListener(this);
		text_europe.setOnClickListener(this);
		text_other.setOnClickListener(this);
		
		button_left=(Button) findViewById(R.id.button_left);
		button_left.setOnClickListener(this);
		
		button_right=(Button) findViewById(R.id.button_right);
		// INVISIBLE keeps the button's layout space while hiding it, unlike GONE.
		button_right.setVisibility(View.INVISIBLE);
		
		title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setVisibility(View.VISIBLE);
		title_textview.setText(getResources().getString(R.string.region_title));
	}

	/**
	 * Each region case stores the server before starting the next screen, so the choice is already
	 * saved when ZipCodeActivity launches. Ids not listed fall to default and do nothing.
	 */
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.button_left:
			Intent intent=new Intent(this,ControlActivity.class);
			this.startActivity(intent);
			// Calling finish() right after startActivity drops this screen from the back stack, so
			// back from ControlActivity does not return here.
			this.finish();
			break;
		case R.id.text_china:
			SharedPreferencesHelper.setServer(this, URLData.rooturl_cn);
			Intent intent1=new Intent(this,ZipCodeActivity.class);
			this.startActivity(intent1);
			this.finish();
			break;
		case R.id.text_taiwan:
			SharedPreferencesHelper.setServer(this, URLData.rooturl_tw);
			Intent intent2=new Intent(this,ZipCodeActivity.class);
			this.startActivity(intent2);
			this.finish();
			break;
		case R.id.text_us:
			SharedPreferencesHelper.setServer(this, URLData.rooturl_en);
			Intent intent3=new Intent(this,ZipCodeActivity.class);
			this.startActivity(intent3);
			this.finish();
			break;
		case R.id.text_europe:
			SharedPreferencesHelper.setServer(this, URLData.rooturl_europe);
			Intent intent4=new Intent(this,ZipCodeActivity.class);
			this.startActivity(intent4);
			this.finish();
			break;
		case R.id.text_other:
			// The other-region row stores rooturl_en, the same root as the US row, so both lead to
			// the same server.
			SharedPreferencesHelper.setServer(this, URLData.rooturl_en);
			Intent intent5=new Intent(this,ZipCodeActivity.class);
			this.startActivity(intent5);
			this.finish();
			break;
		default:
			break;
		}

	}

}
