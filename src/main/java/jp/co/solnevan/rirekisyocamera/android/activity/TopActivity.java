/*
 * Top screen that routes the user to picking an album image, the camera or camera guide, the print
 * guide, settings and sharing. On creation it sends an ad conversion, shows the tutorial overlay
 * until a save has been made, restores the storage-permission flags, asks for storage permission
 * and may show a review prompt. onResume repeats the conversion and the review check. A picked
 * image's URI comes back through onActivityResult and is passed on to TrimmingActivity.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import jp.appAdForce.android.AdManager;
import jp.co.solnevan.rirekisyocamera.android.R;
import jp.co.solnevan.rirekisyocamera.android.Util;
import jp.co.solnevan.rirekisyocamera.android.fragment.CommonDialogFragment;

public class TopActivity extends BaseActivity {

	// intent切り替え用
	static final int IMAGE_PICKER_INTENT = 0;

	/**
	 * Set once this instance has shown the review dialog, so the calls from onCreate and onResume
	 * don't open a second one; a new activity instance starts at false again.
	 */
	private boolean shownReviewDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);

		//CV送信
		new AdManager(this).sendConversion("default");

		// The tutorial overlay appears on each launch until the IsDoneSave preference is set.
		if (!getApp().getPreferences("IsDoneSave")) {
			findViewById(R.id.TopTutorialView).setVisibility(View.VISIBLE);
		}

		// Restored flags are put into the svi fields before checkPermission runs, so the
		// permission flow can tell whether its prompt or dialog was on screen before recreation;
		// onSaveInstanceState writes the same keys.
		if (savedInstanceState != null) {
			sviStoragePermIsDisplaying = savedInstanceState.getBoolean("storagePermIsDisplaying");
			sviStorageDialogIsDisplaying = savedInstanceState.getBoolean("storageDialogIsDisplaying");
		}
		checkPermission(storagePermission(), PERMISSIONS_REQUEST);
		// The first-launch flag is only cleared once storage permission is held, so a launch
		// without it still counts as a first launch.
		if (isFirstLaunch() && hasStoragePermission()) {
			setupNotFirstLaunchFlag();
		}

		// Review
		showReviewDialog();

		getApp().GA_View("/top");
	}

	@Override
	protected void onResume() {
		super.onResume();
		//CV送信
		new AdManager(this).sendReengagementConversion(getIntent());

		// Review
		showReviewDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the reengagement conversion in onResume reads the intent
		// that just arrived, not the one that created the activity.
		setIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_PICKER_INTENT) {
			if (resultCode == RESULT_OK) {
				// A null result Intent or a missing URI throws here and ends in the same error
				// dialog as a failed launch.
				try {
					//Uri突っ込んで次画面
					Intent intent = new Intent(this, TrimmingActivity.class);
					intent.putExtra("imageUri", data.getData().toString());
					pushActivity(intent, 0);
				} catch (Exception e) {
					e.printStackTrace();
					showErrorDialog("画像の読み込みに失敗しました");
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("storagePermIsDisplaying", storagePermIsDisplaying);
		savedInstanceState.putBoolean("storageDialogIsDisplaying", storageDialogIsDisplaying);
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.TopAlbumBtn:
			//pickerに対応したアプリをピッカー

			// ストレージ権限確認(API>=23の端末の為)
			checkPermission(storagePermission(), PERMISSIONS_REQUEST);
			// The picker starts only when the permission check reported granted and the app object
			// allows another activity start; the start time is recorded before launching.
			if (checkResultStoragePermission.equals("PERMISSION_GRANTED") && getApp().checkActivityStartAvailable()) {
				getApp().setActivityStartedAt();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_PICKER_INTENT);
			}
			break;

		case R.id.TopCameraBtn:
			// ストレージ権限確認(API>=23の端末の為)
			checkPermission(storagePermission(), PERMISSIONS_REQUEST);
			if (checkResultStoragePermission.equals("PERMISSION_GRANTED")) {
				//カメラ起動
				if (getApp().getPreferences("IsDisplayedCameraGuide")) {
					pushActivity(CameraActivity.class, 0);
				} else {
					// カメラガイドが表示された事は無い
					pushActivity(CameraGuideActivity.class, 0);
				}
			}
			break;
			
		case R.id.TopTutorialView:
			//フェードアウト
			Util.fadeOut(v, View.INVISIBLE);
			break;

		case R.id.TopCamGuideBtn:
			// ストレージ権限確認(API>=23の端末の為)
			checkPermission(storagePermission(), PERMISSIONS_REQUEST);
			if (checkResultStoragePermission.equals("PERMISSION_GRANTED")) {
				//カメラガイド表示
				pushActivity(CameraGuideActivity.class, 0);
			}
			break;

		case R.id.TopPrtGuideBtn:
			//プリント設定ガイド表示
			pushActivity(PrintGuideActivity.class, 0);
			break;

		case R.id.TopSettingBtn:
			//設定画面
			pushActivity(SettingActivity.class, 0);
			break;

		case R.id.TopShareBtn:
			if (getApp().checkActivityStartAvailable()) {
				try {
					Intent shareIntent = new Intent();
					//インテントへのアクションの登録
					shareIntent.setAction(Intent.ACTION_SEND);
					//インテントへのタイプの登録：テキスト形式
					shareIntent.setType("text/plain");
					//インテントへの内容の登録
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
					startActivity(shareIntent);
					// Recorded only after startActivity returns, so a share launch that throws
					// leaves the previous start time in place.
					getApp().setActivityStartedAt();
					getApp().GA_Event("シェアボタンタップ", "/share", "", 1);
				} catch (Exception e) {
					e.printStackTrace();
					showErrorDialog("エラーが発生しました");
				}
			}
			break;

		}
	}

	/** ダイアログのボタン押下 */
	@Override
	public void onDialogButtonClick(CommonDialogFragment dlg, View v) {
		switch (v.getId()) {
		case R.id.StorageDlgOkBtn:
			//権限設定のダイアログのOKボタン
			storageDialogIsDisplaying = false;
			sviStorageDialogIsDisplaying = false;
			break;
		case R.id.DlgReviewBtn0:
			//Google Play のレビュー画面開いて,プリファレンス保存
			getApp().setPreferences("IsDoneReview", true);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			break;
		// Declining only stores the flag. Any other button on the review dialog leaves
		// IsDoneReview false, so a later TopActivity instance can ask again.
		case R.id.DlgReviewBtn2:
			//プリファレンス保存
			getApp().setPreferences("IsDoneReview", true);
			break;
		}

		// Every button, including ones not handled above, dismisses the dialog.
		dlg.dismiss();
	}

	/**
	 * Shows the review prompt at most once per instance, and only after a save has been made
	 * (IsDoneSave) and before the user has either opened the store page or declined
	 * (IsDoneReview).
	 */
	private void showReviewDialog() {
		if (!shownReviewDialog) {
			if (getApp().getPreferences("IsDoneSave") && (!getApp().getPreferences("IsDoneReview"))) {
				// レビュー画面へのリンクを開いた or "レビューしない"のどちらでもない && "保存"ボタンを押したことがある
				showCustomDialog(R.layout.fragment_dialog_review);
				shownReviewDialog = true;
			}
		}
	}

}
