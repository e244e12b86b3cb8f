/*
 * Lets the user pick one photo from the app's photoImages list in a horizontal strip and passes it
 * on to RetouchActivity. The last photo is preselected: the adapter's constructor sets
 * selectedIndex and selectedImageInfo, the strip scrolls to the end, and the large preview shows
 * that photo's thumbnail. Each cell loads its thumbnail through a LoaderManager loader keyed by
 * its holder's own id; a tap moves the highlight, stores the holder's ImageInfo and reloads the
 * preview. SelNextBtn sends the stored ImageInfo on as the "imageInfo" extra.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.solnevan.rirekisyocamera.android.MediaStoreUtil;
import jp.co.solnevan.rirekisyocamera.android.MediaStoreUtil.ImageInfo;
import jp.co.solnevan.rirekisyocamera.android.R;

public class SelectionActivity extends BaseActivity {
	
	private RecyclerView recyclerView;
	private ImageView previewImageView;
	private MediaStoreUtil.ImageInfo selectedImageInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_selection);
		
		// A recreated instance forwards to TopActivity and builds no list.
		if (savedInstanceState != null) {
			this.pushActivity(TopActivity.class, 0);
			return;
		}
		
		// The list view is built in code and added to the container below rather than inflated
		// from the layout.
		this.recyclerView = new RecyclerView(this);
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setHasFixedSize(true);
		
		// The adapter keeps this same list; item counts and the default selection are read from
		// it.
		List<ImageInfo> imageInfos = this.getApp().photoImages;
		final Adapter adapter = new Adapter(this, imageInfos);
		this.recyclerView.setAdapter(adapter);
		
		FrameLayout container = (FrameLayout)this.findViewById(R.id.SelRecycleViewContainer);
		container.addView(this.recyclerView);
		
		// 最後までスクロール
		this.recyclerView.scrollToPosition(this.recyclerView.getAdapter().getItemCount() - 1);
		
		this.previewImageView = (ImageView)this.findViewById(R.id.SelPreviewImg);
		
		// プレビューも更新
		if (imageInfos.size() > 0) {
			int lastItemIndex = imageInfos.size() - 1;
			ImageInfo info = imageInfos.get(lastItemIndex);
			ContentResolver resolver = this.getContentResolver();
			// Loaded synchronously on the UI thread, unlike the cell thumbnails.
			Bitmap thumb = MediaStoreUtil.getCorrectlyOrientedThumbnail(resolver, info, MediaStore.Images.Thumbnails.MINI_KIND);
			this.previewImageView.setImageBitmap(thumb);
		}
		
		this.getApp().GA_View("/select");
	}

	/**
	 * Adapter
	 */
	class Adapter extends RecyclerView.Adapter<ViewHolder> {
		private final Context context;
		private final List<ImageInfo> itemInfos;
		/**
		 * Position of the highlighted cell; it stays 0 when the list is empty.
		 */
		private int selectedIndex;
		/**
		 * The holder currently showing selectedIndex, whose highlight the next tap clears.
		 */
		private ViewHolder selectedViewHolder;
		/**
		 * Runs before any cell is bound and sets the activity's selectedImageInfo, so Next works
		 * without a tap.
		 */
		public Adapter(Context context, List<ImageInfo> itemInfos) {
			this.context = context;
			this.itemInfos = itemInfos;
			
			// 既定で最後のイメージを選択
			if (itemInfos.size() > 0) {
				this.selectedIndex = itemInfos.size() - 1;
				SelectionActivity.this.selectedImageInfo = itemInfos.get(this.selectedIndex);
			}
		}
		
		/**
		 * Counts holders created; each holder takes the next value as its loader id, so ids run 0,
		 * 1, 2 and stay unique while holders are recycled.
		 */
		int loaderCount;
		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(this.context).inflate(R.layout.view_photolist_cell, parent, false);
			final ViewHolder viewHolder = new ViewHolder(view); 
			// The tag lets the click listener recover the holder from the tapped view.
			view.setTag(viewHolder);
			viewHolder.loaderId = this.loaderCount++;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedViewHolder != null) {
						selectedViewHolder.setHighlight(false);
					}
					
					ViewHolder vh = (ViewHolder)v.getTag();
					vh.setHighlight(true);
					
					// The tapped holder's cellIndex, set at bind time, becomes the selected
					// position.
					Adapter.this.selectedIndex = vh.cellIndex;
					Adapter.this.selectedViewHolder = vh;
					
					// 選択されたセルを処理
					SelectionActivity.this.onCellClick(vh);
				}
			});
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			viewHolder.cellIndex = position;
			// Recycled holders are re-highlighted from selectedIndex, so the frame follows the
			// position, not the view.
			viewHolder.setHighlight(position == this.selectedIndex);
			
			// The holder that shows the selected position now is the one the next tap clears.
			if (position == this.selectedIndex) {
				this.selectedViewHolder = viewHolder;
			}
			
			// Clears the recycled image so an older thumbnail is not shown while the new one
			// loads.
			viewHolder.imageView.setImageBitmap(null);
			
			Bundle args = new Bundle();
			args.putSerializable("itemInfo", this.itemInfos.get(position));
			// Restarting under the holder's fixed id drops that holder's earlier request, so a
			// slow load for a previous position is not delivered to the rebound cell.
			SelectionActivity.this.getLoaderManager().restartLoader(viewHolder.loaderId, args, viewHolder);
		}

		@Override
		public int getItemCount() {
			return this.itemInfos.size();
		}
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder implements LoaderManager.LoaderCallbacks<Bitmap> {
		ImageView frameImage;
		ImageView imageView;
		public int cellIndex;
		public int loaderId;
		public ImageInfo itemInfo;
		
		public ViewHolder(View v) {
			super(v);
			
			this.imageView = (ImageView)v.findViewById(R.id.PhotoListCellImage);
			this.frameImage = (ImageView)v.findViewById(R.id.PhotoListFrameImage);
		}
		
		public void setHighlight(boolean b) {
			this.frameImage.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		}
		
		@Override
		public Loader<Bitmap> onCreateLoader(int i, Bundle args) {
			// The holder keeps the item of its latest request here; onCellClick reads this field.
			this.itemInfo = (ImageInfo)args.getSerializable("itemInfo"); 
			return new ThumbnailLoader(SelectionActivity.this.getApplicationContext(), this.itemInfo);
		}
		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
			this.imageView.setImageBitmap(bitmap);
		}
		@Override
		public void onLoaderReset(Loader<Bitmap> loader) {}
	}
	
	public static class ThumbnailLoader extends AsyncTaskLoader<Bitmap> {
		private final ImageInfo itemInfo;
		public ThumbnailLoader(Context context, ImageInfo itemInfo) {
			super(context);
			this.itemInfo = itemInfo;
		}

		@Override
		public Bitmap loadInBackground() {
			ContentResolver resolver = this.getContext().getContentResolver();
			Bitmap thumb = MediaStoreUtil.getCorrectlyOrientedThumbnail(resolver, this.itemInfo, MediaStore.Images.Thumbnails.MINI_KIND);
			return thumb;
		}

		@Override
		protected void onStartLoading() {
			// forceLoad starts loadInBackground every time loading starts; no earlier result is
			// kept or delivered.
			this.forceLoad();
		}
	}
	
	public void onCellClick(ViewHolder vh) {
		try {
			// 選択されたイメージの情報を覚える
			this.selectedImageInfo = vh.itemInfo;
			
			ContentResolver resolver = this.getContentResolver();
			Bitmap thumb = MediaStoreUtil.getCorrectlyOrientedThumbnail(resolver, vh.itemInfo, MediaStore.Images.Thumbnails.MINI_KIND);
			this.previewImageView.setImageBitmap(thumb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onButtonClick(View v) {
		switch(v.getId()) {
		case R.id.SelBackBtn:
			this.popActivity();
			break;
		case R.id.SelNextBtn:
			// Nothing happens when no photo is selected, as with an empty list.
			if (this.selectedImageInfo != null) {
				// 次画面へ
				Intent intent = new Intent(this, RetouchActivity.class);
				intent.putExtra("imageInfo", this.selectedImageInfo);
				this.pushActivity(intent, 0);
				
				// The event reports the number of items in the list.
				this.getApp().GA_Event("選択","/tap_select?mode=" + this.recyclerView.getAdapter().getItemCount(),"",1);
			}
			break;
		}
	}
}
