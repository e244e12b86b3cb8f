/*
 * Shows the app's version name, plus a hidden debug area whose button opens a test error dialog.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.solnevan.rirekisyocamera.android.R;

/** バージョン情報画面 */
public class VersionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);

		// View
		((TextView)findViewById(R.id.VerTextView)).setText("バージョン：" + getApp().getVersionName());

		// The area is hidden but still laid out, so it keeps its space and its debug button can't
		// be seen or tapped.
		findViewById(R.id.VerDebugArea)
			.setVisibility(View.INVISIBLE);
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
			case R.id.VerDebugDialogBtn:
				showErrorDialog("エラーダイアログテスト");
			break;
		}
	}
}
