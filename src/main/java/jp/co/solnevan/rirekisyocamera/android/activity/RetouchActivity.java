package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.LtvManager;
import jp.co.solnevan.rirekisyocamera.android.GPUEffect;
import jp.co.solnevan.rirekisyocamera.android.ImageButtonEx;
import jp.co.solnevan.rirekisyocamera.android.MediaStoreUtil;
import jp.co.solnevan.rirekisyocamera.android.R;
import jp.co.solnevan.rirekisyocamera.android.Util;
import jp.co.solnevan.rirekisyocamera.android.fragment.CommonDialogFragment;

/**
 * Applies skin presets and an eye-area effect to one image on the GPU, then renders offscreen and
 * saves both the filtered image and a four-up print frame.
 */
public class RetouchActivity extends BaseActivity {
	
	/**
	 * Created while the activity is constructed, so it posts to the main thread; onFBOFinish uses
	 * it to reach the UI thread.
	 */
	private final Handler handler = new Handler();
	private GPUEffect gpuEffect;
	private SeekBar slider;
	/**
	 * True from the save tap until any dialog button is pressed; blocks a second save and preset
	 * changes while offscreen rendering runs.
	 */
	private boolean bBusy = false;
	private int skinEffectIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_retouch);
		
		// A recreated activity does not rebuild its image; it returns to the top screen and leaves
		// gpuEffect null, which onWindowFocusChanged, onPause and onResume check for.
		if (savedInstanceState != null) {
			this.pushActivity(TopActivity.class, 0);
			return;
		}
		
		this.gpuEffect = new GPUEffect(this);
		
		// imageUri or imageInfo is passed
		Intent intent = this.getIntent();
		
		Bitmap preview;
		// The caller passes either a capture uri with a crop rect or a gallery ImageInfo. The rect
		// must lie inside the oriented bitmap, or createBitmap throws and the catch below runs.
		try {
			if (intent.hasExtra("imageUri")) {
				Uri imageUri = intent.getParcelableExtra("imageUri");
				// correctly oriented bitmap
				Bitmap bmp = MediaStoreUtil.getCorrectlyOrientedBitmap(this, imageUri);
				
				// clipping rectangle
				Rect clipRect = intent.getParcelableExtra("clipRect");
				
				// visible preview
				preview = Bitmap.createBitmap(bmp, clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
			} else {
				// retrieve selected image info
				MediaStoreUtil.ImageInfo imageInfo = (MediaStoreUtil.ImageInfo) intent.getSerializableExtra("imageInfo");
				
				// correctly oriented bitmap
				preview = MediaStoreUtil.getCorrectlyOrientedBitmap(this, imageInfo);
			}
		} catch(Exception e) {
			e.printStackTrace();
			
			// With no image, saving is disabled by greying out the save button and making it
			// unclickable.
			this.showErrorDialog("画像の読み込みに失敗しました");
			final ImageButtonEx saveButton = (ImageButtonEx)this.findViewById(R.id.RtcSaveBtn);
			saveButton.setAlpha(0.5f);
			saveButton.setClickable(false);
			return;
		}
		
		// create mask bitmap
		Bitmap mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.eye_mask);
		
		Util.debug_log("TEXTURE: " + preview.getWidth() + "," + preview.getHeight());
		
		// init effect
		this.gpuEffect.setTextures(new Bitmap[]{preview, mask});
		this.gpuEffect.setSize(preview.getWidth(), preview.getHeight());
		this.gpuEffect.init();
		
		final Context context = this;
		// The callback thread is not assumed; all bitmap, dialog and view work is posted to the UI
		// thread.
		this.gpuEffect.onFBOFinish = new Runnable() {
			@Override
			public void run() {
				// ui thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inMutable = true;
						// inMutable lets the Canvas draw on the frame. inScaled false keeps the
						// frame at its pixel size, so the fixed rects below line up whatever the
						// screen density.
						options.inScaled = false;
						Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.common_print_frame, options);
						
						// draw filtered bitmap to frame image
						Bitmap filteredBitmap = gpuEffect.renderer.renderBitmap;
						Paint p = new Paint();
						Canvas canvas = new Canvas(frame);
						// Four 413x551 slots in a 2x2 grid: columns at x=172 and x=641, rows at
						// y=208 and y=819. The first slot spans 172..585 by 208..759. The filtered
						// bitmap is stretched to fill each one.
						canvas.drawBitmap(filteredBitmap, null, new Rect(172, 208, 172+413, 208+551), p);
						canvas.drawBitmap(filteredBitmap, null, new Rect(641, 208, 641+413, 208+551), p);
						canvas.drawBitmap(filteredBitmap, null, new Rect(172, 819, 172+413, 819+551), p); // B-1
						canvas.drawBitmap(filteredBitmap, null, new Rect(641, 819, 641+413, 819+551), p); // B-2

						// save to external storage
						String editFileName  = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + "_edit.jpg";
						String frameFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + "_frame.jpg";
						// If either save throws, the saved dialog, the preference flag and the
						// conversion are all skipped.
						try {
							MediaStoreUtil.saveBitmap(context, filteredBitmap, editFileName);
							MediaStoreUtil.saveBitmap(context, frame, frameFileName);
						} catch (Exception e) {
							e.printStackTrace();
							showErrorDialog("画像保存に失敗しました");
							return;
						}
						
						// Both buttons of this dialog reach onDialogButtonClick, which clears
						// bBusy.
						showCustomDialog(R.layout.fragment_dialog_saved, frame);
						
						getApp().setPreferences("IsDoneSave", true);

						/* ---- ada-forceのタグ設置 ---- */
						// ada-force CVPID
				    	AdManager adManager = new AdManager(context);
						LtvManager ltvManager = new LtvManager(adManager);

				        int cvpid = getResources().getInteger(R.integer.FOX_LTV_CVPID_SAVEPHOTO);
				        ltvManager.sendLtvConversion(cvpid);
				        	
				        // Records the chosen preset index and the raw slider progress at save
				        // time.
				        getApp().GA_Event("フィルタ","/tap_skin?skin=" + skinEffectIndex + "&bags=" + slider.getProgress(),"",1);
				        getApp().GA_View("/save");
					}
				});
			}
		};
		
		// setup slider
		this.slider = (SeekBar)this.findViewById(R.id.RtcEyeSlider);
		this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Applied only when the drag ends. Progress is scaled to 0..1, then divided by
				// 2.2; for example, 50 gives 0.5 / 2.2 ≈ 0.227.
				gpuEffect.renderSetting.eyePow = (seekBar.getProgress() / 100f) / 2.2f;
				gpuEffect.glSurfaceView.requestRender();
			}
		});

		
		this.getApp().GA_View("/filter/skin");
	}
	
	final float BILATERAL_FILTER_FACTOR = 20f;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			if (this.gpuEffect != null && this.gpuEffect.glSurfaceView != null) {
				// The GL view is attached on the first focus only; the parent check keeps it from
				// being added twice. It takes the layout params of the placeholder Space.
				if (this.gpuEffect.glSurfaceView.getParent() == null) {
					// set resized GLSurfaceView to frame layout
					FrameLayout frame = (FrameLayout)this.findViewById(R.id.RtcPreviewFrame);
					Space space = (Space)this.findViewById(R.id.RtcPreviewImageArea);
					frame.addView(this.gpuEffect.glSurfaceView);
					ViewGroup.LayoutParams lp = space.getLayoutParams();
					this.gpuEffect.glSurfaceView.setLayoutParams(lp);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The GL surface must pause and resume with the activity. The null check covers the
		// recreated path, where gpuEffect is never created.
		if (this.gpuEffect != null && this.gpuEffect.glSurfaceView != null) {
			this.gpuEffect.glSurfaceView.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (this.gpuEffect != null && this.gpuEffect.glSurfaceView != null) {
			this.gpuEffect.glSurfaceView.onResume();
		}
	}
	
	public void onButtonClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.RtcTabBtn0:
		case R.id.RtcTabBtn1:
			// tab buttons
			boolean skinTab = v.getId() == R.id.RtcTabBtn0;
			((ImageView)this.findViewById(R.id.RtcToolBg)).setImageResource(skinTab ? R.drawable.retouch_bg_hadatab_on : R.drawable.retouch_bg_kumatab_on);
			this.findViewById(R.id.RtcPresetTab).setVisibility(skinTab ? View.VISIBLE : View.INVISIBLE);
			this.findViewById(R.id.RtcEyeTab).setVisibility(skinTab ? View.INVISIBLE : View.VISIBLE);
			
			this.getApp().GA_View("/filter/" + (skinTab ? "skin" : "bags"));
			
			break;
		
		case R.id.RtcSet0Btn:
		case R.id.RtcSet1Btn:
		case R.id.RtcSet2Btn:
		case R.id.RtcSet3Btn:
			// preset buttons
			int[][] images = {
				{R.drawable.retouch_btn_filterbtn01_off, R.drawable.retouch_btn_filterbtn01_on},
				{R.drawable.retouch_btn_filterbtn02_off, R.drawable.retouch_btn_filterbtn02_on},
				{R.drawable.retouch_btn_filterbtn03_off, R.drawable.retouch_btn_filterbtn03_on},
				{R.drawable.retouch_btn_filterbtn04_off, R.drawable.retouch_btn_filterbtn04_on},
			};
			int[] rids = { R.id.RtcSet0Btn, R.id.RtcSet1Btn, R.id.RtcSet2Btn, R.id.RtcSet3Btn };
			
			for (int n = 0; n < rids.length; ++n) {
				ImageButton ib = (ImageButton)this.findViewById(rids[n]);
				// Only the tapped preset shows its "on" image, and its index is kept for the save
				// event.
				int iconRid = images[n][ib.getId() == v.getId() ? 1 : 0];
				ib.setImageResource(iconRid);
				if (v.getId() == rids[n]) {
					skinEffectIndex = n;
				}
			}
			
			this.onPresetButtonClick(v);
			
			break;
		case R.id.RtcSaveBtn:
			// check whether fbo rendering already started
			if (this.bBusy) return;
			// Set before rendering starts, so taps arriving before onFBOFinish are ignored.
			this.bBusy = true;
			
			this.showProgressDialog();
			
			try {
				// do offscreen-render (eventually call save routine)
				this.gpuEffect.renderToFBO();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		}
	}

	public void onPresetButtonClick(View v){
		// Do nothing while FBO rendering
		if (this.bBusy) return;
		
		// The presets differ only in hue and gamma, and dnf stays -1 for all. For example, 0.2 / 9
		// ≈ 0.0222 and 0.3 / 9 ≈ 0.0333; preset 0 is hue 0 with gamma 1.0.
		switch (v.getId()) {
		case R.id.RtcSet0Btn:
			this.gpuEffect.renderSetting.hue = 0f;
			this.gpuEffect.renderSetting.gamma = 1.0f;
			this.gpuEffect.renderSetting.dnf = -1f;
			break;
		case R.id.RtcSet1Btn:
			this.gpuEffect.renderSetting.hue = 0.2f / 9.0f;
			this.gpuEffect.renderSetting.gamma = 1.2f;
			this.gpuEffect.renderSetting.dnf = -1f;
			break;
		case R.id.RtcSet2Btn:
			this.gpuEffect.renderSetting.hue = 0.3f / 9.0f;
			this.gpuEffect.renderSetting.gamma = 1.1f;
			this.gpuEffect.renderSetting.dnf = -1f;
			break;
		case R.id.RtcSet3Btn:
			this.gpuEffect.renderSetting.hue = 0.2f / 9.0f;
			this.gpuEffect.renderSetting.gamma = 1.4f;
			this.gpuEffect.renderSetting.dnf = -1f;
			break;
		}
		
		this.gpuEffect.glSurfaceView.requestRender();
	}
		
	@Override
	public void onDialogButtonClick(CommonDialogFragment dlg, View button) {
		// reset fbo rendering flag
		this.bBusy = false;
		
		// close this activity
		switch (button.getId()) {
		case R.id.CommonDlgCloseBtn:
			// back to previous activity
			this.popActivity();
			break;
		case R.id.CommonDlgSaveDoneBtn:
		    Intent newIntent = new Intent(this.getApplication(), TopActivity.class);
		    
		    // トップ以外のActivityを全て削除し、新しくTopActivityを生成
		    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(newIntent);
			this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
			break;
		}
	}
}
