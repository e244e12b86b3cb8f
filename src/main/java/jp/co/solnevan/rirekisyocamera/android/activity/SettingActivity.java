/*
 * Settings screen: closes itself, opens one of three URLs from string resources in an external
 * viewer, or pushes VersionActivity, logging a page view for each choice.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import jp.co.solnevan.rirekisyocamera.android.R;

public class SettingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_setting);
		
		// A recreated instance forwards to TopActivity without logging.
		if (savedInstanceState != null) {
			this.pushActivity(TopActivity.class, 0);
			return;
		}
		this.getApp().GA_View("/setting");
	}
	
	public void onButtonClick(View v) {
	    switch(v.getId()) {
	    case R.id.SetCloseBtn: this.popActivity(); break;
	    case R.id.SetItemBtn0: 
			// The launch is gated by checkActivityStartAvailable, and setActivityStartedAt is
			// recorded before startActivity; the page view below is logged whether or not the
			// launch happened.
			if (getApp().checkActivityStartAvailable()) {
				getApp().setActivityStartedAt();
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms)));
		    	startActivity(intent);
			}
	    	this.getApp().GA_View("/agreement");
	    	break;
	    case R.id.SetItemBtn1: 
			if (getApp().checkActivityStartAvailable()) {
				getApp().setActivityStartedAt();
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacypolicy)));
		    	startActivity(intent);
			}
	    	this.getApp().GA_View("/privacy");
	    	break;
	    case R.id.SetItemBtn2: 
			if (getApp().checkActivityStartAvailable()) {
				getApp().setActivityStartedAt();
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_contact)));
		    	startActivity(intent);
			}
	    	this.getApp().GA_View("/inquiry");
	    	break;
	    case R.id.SetItemBtn3: 
			// VersionActivity is pushed with no start check.
			pushActivity(VersionActivity.class, 0);
	    	this.getApp().GA_View("/version");
	    	break;
	    }
	}
}
