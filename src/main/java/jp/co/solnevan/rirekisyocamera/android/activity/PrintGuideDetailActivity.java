/*
 * Shows one of three print-guide panels in a single layout and offers buttons that open store
 * pages for print apps. onCreate reveals the panel whose view id arrives in the "subViewId" extra
 * and logs a page view named after it; onButtonClick maps each app button to a package name, logs
 * a tap event, sends a conversion through LtvManager and opens that package's store listing.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.LtvManager;
import jp.co.solnevan.rirekisyocamera.android.R;

public class PrintGuideDetailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_print_guide_detail);
		
		// The extra carries a view id, not an index; without it the first panel, PgdSubView0, is
		// shown.
		int subViewId = this.getIntent().getIntExtra("subViewId", R.id.PgdSubView0);
		RelativeLayout subView = (RelativeLayout)this.findViewById(subViewId);
		subView.setVisibility(View.VISIBLE);
		
		String detail = "";
		switch (subViewId) {
		case R.id.PgdSubView0: detail = "home"; break;
		case R.id.PgdSubView1: detail = "seven"; break;
		case R.id.PgdSubView2: detail = "self"; break;
			// Any other id logs the page as "/print/" with an empty suffix.
			default : detail = ""; break;
		}
		getApp().GA_View("/print/" + detail);
	}
	
	public void onButtonClick(View v) {
		String packageName = null;
	    switch(v.getId()) {
	    case R.id.PgdAppBtn0: packageName = "com.fujifilm.fb.netprint.kantan"; 
	    	getApp().GA_Event("コンビニで印刷","/tap_print/seven","",1); break;
	    case R.id.PgdAppBtn1: packageName = "jp.co.sharp.printsystem"; 
	    	getApp().GA_Event("コンビニで印刷","/tap_print/lawson","",1); break;
	    case R.id.PgdAppBtn2: packageName = "jp.co.fujifilm.ocneo_wifi"; 
	    	getApp().GA_Event("セルフ印刷","/tap_print/fuji","",1); break;
	    case R.id.PgdAppBtn3: packageName = "com.photo"; 
	    	getApp().GA_Event("セルフ印刷","/tap_print/kitamura","",1); break;
	    }
	    // Clicks from views with other ids leave packageName null and do nothing.
	    if (packageName != null) {
	    	// ada-force
			AdManager adManager = new AdManager(this);
			LtvManager ltvManager = new LtvManager(adManager);
			
			int cvpid = getResources().getInteger(R.integer.FOX_LTV_CVPID_PRINTPHOTO);
			ltvManager.sendLtvConversion(cvpid);

	    	// A market: URI asks the device's store app to show the listing for that package id.
	    	Uri uri = Uri.parse("market://details?id=" + packageName);
	        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	        startActivity(intent);
	    }
	}
}
