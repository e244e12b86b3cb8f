/*
 * Maps each of three print-method buttons to a sub-view id and opens PrintGuideDetailActivity with
 * that id in the "subViewId" extra. The close button pops this screen, and a recreated instance
 * pushes the Top screen instead.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.co.solnevan.rirekisyocamera.android.R;

public class PrintGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_guide);

		if(savedInstanceState != null){
			pushActivity(TopActivity.class, 0);
			return;
		}

		getApp().GA_View("/print");

	}

	public void onButtonClick(View v) {
		// Zero means no print-method button matched, so nothing is opened.
		int subViewId = 0;
		switch(v.getId()){
			case R.id.PrgHomeBtn:
				subViewId = R.id.PgdSubView0;
				break;
			case R.id.PrgCvsBtn:
				subViewId = R.id.PgdSubView1;
				break;
			case R.id.PrgSelfBtn:
				subViewId = R.id.PgdSubView2;
				break;
			case R.id.PrgCloseBtn:
				popActivity();
				return;
		}
		if(subViewId != 0) {
			Intent intent = new Intent(this, PrintGuideDetailActivity.class);
			intent.putExtra("subViewId", subViewId);
			pushActivity(intent, 0);
		}
	}

}
