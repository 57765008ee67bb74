package com.brivolio.at.ui;

import android.app.Activity;

/**
 * Base of BrandActivity, ControlActivity, FavWarnActivity and SwitchDeviceActivity. They inherit
 * nothing beyond Activity.
 */
public class BaseActivity extends Activity {
}
