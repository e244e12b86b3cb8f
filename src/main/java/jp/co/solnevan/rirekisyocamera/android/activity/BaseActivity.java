/*
 * Base activity that handles runtime permission requests for storage and camera, dialog fragments,
 * a shared progress popup and slide transitions between screens. checkPermission records a granted
 * or denied result. On a denial, requestPermission chooses between the system request dialog and
 * the app's settings guidance dialog, based on preference flags and the rationale state.
 * onRequestPermissionsResult then sets the launch flags and may show guidance. The dialog flags
 * are static, so every activity in the process shares them, and the progress popup is kept in the
 * App object so any activity can dismiss one that another activity showed.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.solnevan.rirekisyocamera.android.App;
import jp.co.solnevan.rirekisyocamera.android.R;
import jp.co.solnevan.rirekisyocamera.android.fragment.CommonDialogFragment;

import calvizo.sds.util.NotificationUtil;

public class BaseActivity extends Activity implements CommonDialogFragment.OnDialogButtonClickListener {

	CommonDialogFragment dialog;
	/**
	 * The write permission is used for storage below Android 10; storagePermission() switches to
	 * the read permission from Android 10.
	 */
	static String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	static String cameraPermission = Manifest.permission.CAMERA;
	static String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
	/**
	 * Only request code 1000 is handled in onRequestPermissionsResult; requests made with any
	 * other code get no follow-up.
	 */
	static int PERMISSIONS_REQUEST = 1000;

	/**
	 * These hold "PERMISSION_GRANTED" or "PERMISSION_DENIED" from the latest checkPermission call,
	 * or "" before any call.
	 */
	static String checkResultStoragePermission = "";
	static String checkResultCameraPermission = "";
	static boolean storagePermIsDisplaying = false;
	static boolean cameraPermIsDisplaying = false;
	static boolean storageDialogIsDisplaying = false;
	static boolean cameraDialogIsDisplaying = false;
	/**
	 * sviStoragePermIsDisplaying and sviStorageDialogIsDisplaying gate requestPermission through
	 * storageDialogIsDisplaying.
	 */
	static boolean sviStoragePermIsDisplaying = false;
	static boolean sviCameraPermIsDisplaying = false;
	static boolean sviStorageDialogIsDisplaying = false;
	static boolean sviCameraDialogIsDisplaying = false;

	/**
	 * A denied check requests the permission and records the denial in the same call, so the
	 * stored string reflects the state before the user answers; any other permission leaves both
	 * strings unchanged.
	 */
	public void checkPermission(String permission, int requestCode) {
		switch (permission) {
		case Manifest.permission.WRITE_EXTERNAL_STORAGE:
		case Manifest.permission.READ_EXTERNAL_STORAGE:
			if (ContextCompat.checkSelfPermission(BaseActivity.this,
					permission) != PackageManager.PERMISSION_GRANTED) {
				requestPermission(permission, requestCode);
				checkResultStoragePermission = "PERMISSION_DENIED";
			} else {
				checkResultStoragePermission = "PERMISSION_GRANTED";
			}
			break;
		case Manifest.permission.CAMERA:
			if (ContextCompat.checkSelfPermission(BaseActivity.this,
					permission) != PackageManager.PERMISSION_GRANTED) {
				requestPermission(permission, requestCode);
				checkResultCameraPermission = "PERMISSION_DENIED";
			} else {
				checkResultCameraPermission = "PERMISSION_GRANTED";
			}
			break;
		}
	}

	private void requestPermission(String permission, int requestCode) {

		//システムダイアログが表示されているorアプリ独自の「設定変更ガイダンス」ダイアログが表示されている場合は何もしない
		if (storageDialogIsDisplaying()) {
			return;
		}

		switch (permission) {
		case Manifest.permission.WRITE_EXTERNAL_STORAGE:
		case Manifest.permission.READ_EXTERNAL_STORAGE:

			// Once IsNotFirstLaunch is set, a storage permission the user has refused for good
			// returns false from the rationale check, so guidance appears instead of a system
			// dialog that the platform would not show.
			if (isFirstLaunch() || ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, permission)) {
				//初回起動時、または一度画面で[許可しない]がタップされた以後にシステムのパーミッション許可ダイアログの表示
				ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
				storagePermIsDisplaying = true;
			} else {
				//アプリ独自の「設定変更ガイダンス」ダイアログを表示
				settingChangeGuidance(permission);
				storageDialogIsDisplaying = true;
			}
			break;
		case Manifest.permission.CAMERA:
			// The camera branch uses its own IsNotFirstLaunchCamera preference, which
			// setupNotFirstLaunchFlag does not set.
			if (getApp().getPreferences("IsNotFirstLaunchCamera") && !ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, permission)) {
				//アプリ独自の「設定変更ガイダンス」ダイアログを表示
				settingChangeGuidance(permission);
				cameraDialogIsDisplaying = true;
			} else {
				//初回起動時、または一度画面で[許可しない]がタップされた以後にシステムのパーミッション許可ダイアログの表示
				ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
				cameraPermIsDisplaying = true;
			}
			break;
		}
	}

	/**
	 * システム権限ダイアログのユーザーの選択結果を受け取る
	 * @param requestCode 要求コード
	 * @param permissions 権限
	 * @param grantResults 付与結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == PERMISSIONS_REQUEST) {
			// An empty result array means the request was interrupted, so no flags change.
			if (grantResults.length == 0) {
				//何もしない
			} else {
				//初回起動済みフラグを設定する
				setupNotFirstLaunchFlag();

				storagePermIsDisplaying = false;
				sviStoragePermIsDisplaying = false;

				// Only the first result is examined, and a denial sets storageDialogIsDisplaying
				// whichever permission was denied.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					settingChangeGuidance(permissions[0]);
					storageDialogIsDisplaying = true;
				}
			}
		}
	}

	/**
	 * Permissions other than storage and camera show nothing.
	 */
	public void settingChangeGuidance(String permission) {
		switch (permission) {
		case Manifest.permission.WRITE_EXTERNAL_STORAGE:
		case Manifest.permission.READ_EXTERNAL_STORAGE:
			showCustomDialog(R.layout.fragment_dialog_setting_change_guidance_storage);
			break;
		case Manifest.permission.CAMERA:
			showCustomDialog(R.layout.fragment_dialog_setting_change_guidance_camera);
			break;
		}
	}

	public boolean storageDialogIsDisplaying() {
		return BaseActivity.sviStoragePermIsDisplaying || BaseActivity.sviStorageDialogIsDisplaying;
	}

	public boolean hasStoragePermission() {
		// Uses storagePermission(), so from Android 10 this checks read access.
		if (ContextCompat.checkSelfPermission(BaseActivity.this, BaseActivity.storagePermission()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	public boolean hasCameraPermission() {
		if (ContextCompat.checkSelfPermission(BaseActivity.this, BaseActivity.cameraPermission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	protected void pushActivity(Class<?> cls, int requestCode) {
		pushActivity(new Intent(this, cls), requestCode);
	}

	/**
	 * Every push pairs startActivityForResult with the open transition and then calls the App's
	 * setActivityStartedAt.
	 */
	protected void pushActivity(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
		getApp().setActivityStartedAt();
	}

	protected void popActivity() {
		onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NotificationUtil.check(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example when a pushed activity returns, dismisses any progress
		// popup.
		if (hasFocus) {
			hideProgressDialog();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_close_enter,
				R.anim.activity_close_exit);
	}

	protected App getApp() {
		return (App) getApplication();
	}

	public void showDebugDialog(String message) {
		AlertDialog.Builder dlg  = new AlertDialog.Builder(this);
		dlg.setTitle("Debug");
		dlg.setMessage(message);
		dlg.show();
	}

	public void showErrorDialog(String message) {
		// Clears the progress popup and the dialog held in dialog before showing the error, then
		// keeps the error fragment in dialog so hideCustomDialog can close it.
		hideProgressDialog();
		hideCustomDialog();
		dialog = CommonDialogFragment.newInstance(R.layout.fragment_dialog_error, null);
		dialog.setErrorMessage(message);
		dialog.show(getFragmentManager(), "dialog");
	}

	public void showCustomDialog(int layoutId) {
		showCustomDialog(layoutId, null);
	}

	/**
	 * The fragment is not stored in dialog, so hideCustomDialog does not close it.
	 */
	public void showCustomDialog(int layoutId, Bitmap bitmap) {
		hideProgressDialog();
		CommonDialogFragment.newInstance(layoutId, bitmap).show(getFragmentManager(), "dialog");
	}

	@Override
	public void onDialogButtonClick(CommonDialogFragment dlg, View v) {
		dlg.dismiss();
	}

	public void onBackButtonClick(View v) {
		popActivity();
	}

	/**
	 * hideProgressDialog posts first, and a Handler runs posts on one looper in order, so the old
	 * popup is dismissed before this one replaces it in App.popupWindow. new Handler() binds to
	 * the calling thread's looper, so call this from the main thread.
	 */
	public void showProgressDialog() {
		hideProgressDialog();
		final BaseActivity self = this;
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				PopupWindow popupWindow = new PopupWindow(self);
				View v = getLayoutInflater().inflate(R.layout.view_progress_dialog, null);
				popupWindow.setContentView(v);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setFocusable(true);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				popupWindow.showAtLocation(
						self.getWindow().getDecorView(),
						Gravity.CENTER, 0, 0);
				getApp().popupWindow = popupWindow;
			}
		});
	}

	/**
	 * Dismisses whatever popup the App holds, including one shown by another activity, and clears
	 * the reference so a second call does nothing.
	 */
	public void hideProgressDialog() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getApp().popupWindow != null) {
					getApp().popupWindow.dismiss();
					getApp().popupWindow = null;
				}
			}
		});
	}

	public void hideCustomDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public static String storagePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return readStoragePermission;
		}
		return storagePermission;
	}

    /**
     * On Android 10, with IsNotFirstLaunch true and IsNotFirstLaunchR false, this returns true;
     * below Android 10 the same values return false.
     */
    public boolean isFirstLaunch() {
        final boolean isFirstLaunch = !getApp().getPreferences("IsNotFirstLaunch");
        if (isFirstLaunch) {
            return true;
        } else {
            //Android 10以降で「IsNotFirstLaunchR」がfalseの場合は初回起動とみなす
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    !getApp().getPreferences("IsNotFirstLaunchR")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onRequestPermissionsResult after any non-empty result for request code 1000.
     */
    public void setupNotFirstLaunchFlag() {
        getApp().setPreferences("IsNotFirstLaunch", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getApp().setPreferences("IsNotFirstLaunchR", true);
        }
    }
}
