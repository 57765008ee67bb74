/*
 * Confirmation screen shown before the favourites list. It stores "1" as the fav preference as
 * soon as it opens. The right button loads the favourites for the ids passed in and either opens
 * FavCHActivity with the same three ids or, when there are none, shows a no-record alert.
 */
package com.brivolio.at.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.db.CHService;
import com.brivolio.at.utils.AlertDialogUtil;
import com.brivolio.at.utils.SharedPreferencesHelper;

import java.util.List;

public class FavWarnActivity extends BaseActivity implements View.OnClickListener {
	private Button button_left;
	private Button button_right;
	private TextView title_textview;
	
	
	private int deviceid;
	private int remoteid;
	private int modelid;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_warn);
		SharedPreferencesHelper.setFav(this, "1");
		Bundle b = getIntent().getExtras();
		if (b != null) {
			deviceid = b.getInt("deviceid");
			remoteid = b.getInt("remoteid");
			modelid = b.getInt("modelid");
		}
		button_left = (Button) findViewById(R.id.button_left);
		button_right = (Button) findViewById(R.id.button_right);
		title_textview = (TextView) findViewById(R.id.title_textview);
		title_textview.setVisibility(View.VISIBLE);
		title_textview.setText(getResources().getString(R.string.favlist));
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			finish();
			break;
		case R.id.button_right:
			CHService chService = new CHService(FavWarnActivity.this);
			List<String> list = chService.getfavch(deviceid, remoteid, modelid);
			// Only a non-empty list opens FavCHActivity; either way this screen finishes, so Back
			// never returns to it.
			if (!list.isEmpty()) {
				Intent intent = new Intent(FavWarnActivity.this,
						FavCHActivity.class);
				intent.putExtra("deviceid", deviceid);
				intent.putExtra("remoteid", remoteid);
				intent.putExtra("modelid", modelid);
				startActivity(intent);
				finish();
			} else {
				AlertDialogUtil.alertMessage(FavWarnActivity.this, getResources()
						.getString(R.string.norecord));
				finish();
			}

			break;
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only Back, closes the screen; returning false leaves the key to default
		// handling.
		finish();
		return false;
	}
}
