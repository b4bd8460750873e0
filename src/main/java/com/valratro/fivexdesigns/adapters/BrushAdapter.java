package com.valratro.fivexdesigns.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fivex.tattoo.banane.wala.apps.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valratro.fivexdesigns.utils.Logger;

import java.util.ArrayList;

/**
 * The Brush Adapter
 */
public class BrushAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	//--------------------------------- lcl Variables ---------------------------------------------

	private String tag;
	private ImageLoader imageLoader;
	private Activity activity;
	private BrushClickListener itemClickListener;
	/**
	 * Paths or URIs of the brush images, one per row. Only setItems replaces them, and the list is
	 * never handed out.
	 */
	private ArrayList<String> items;

	//-------------------------------- Constructor ------------------------------------------------

	/**
	 * Initialize
	 *
	 * @param activity					:	The activity
	 * @param imageLoader				:	The imageloader used to load the image
	 */
	public BrushAdapter(Activity activity, ImageLoader imageLoader) {
		this.tag = this.getClass().getSimpleName();
		this.items = new ArrayList<String>();
		this.activity = activity;
		this.imageLoader = imageLoader;
	}

	//---------------------------- Recyclerview Adapter Methods -----------------------------------

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate the layout, initialize the View Holder
		View v = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.item_brush, parent, false);
		BrushViewHolder holder = new BrushViewHolder(v);
		return holder;
	}

	/**
	 * Sets the brush items list
	 * @param list					:	The list to be set
	 */
	public void setItems(ArrayList<String> list) {
		try {
			// The caller's list is copied, so later changes to it don't reach the adapter. A null
			// list makes addAll throw after the clear, so the adapter ends up empty, and the catch
			// lets notifyDataSetChanged still run.
			this.items.clear();
			this.items.addAll(list);
		} catch (Exception e) {
			Logger.logException(e);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so after setItems the same id can name a different brush.
		return position;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		final BrushViewHolder viewHolder = (BrushViewHolder)holder;
		try {
			// The view passed to onItemClick is this layout, so a listener can read the brush path
			// from its tag.
			viewHolder.brushLayout.setTag(items.get(position));

			// A recycled holder still holds the previous row's bitmap. Clearing it keeps that
			// image from showing until the new one arrives.
			viewHolder.brushImage.setImageResource(0);
			viewHolder.brushImage.setImageBitmap(null);

			// The bar is shown before the request, so the callbacks that hide it always come
			// after.
			viewHolder.progressBar.setVisibility(View.VISIBLE);

			Logger.log(tag, "brush_path:" + this.items.get(position));
			// The item goes to the loader unchanged, so it must already be a URI the loader
			// accepts. GalleryAdapter adds the file scheme itself.
			this.imageLoader.displayImage(this.items.get(position), viewHolder.brushImage, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					viewHolder.progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					viewHolder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					viewHolder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
							  Bitmap loadedImage) {
					viewHolder.progressBar.setVisibility(View.GONE);
				}
			});

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	//---------------------------- Inner Classes ---------------------------------------------

	/**
	 * The View Holder to be passed to recyclerview
	 * Contains the Views as well as the ClickListeners
	 */
	public class BrushViewHolder extends RecyclerView.ViewHolder {

		//***************************** Objects **************************************************

		private LinearLayout brushLayout;
		private ImageView brushImage;
		private ProgressBar progressBar;

		//**************************** Constructor ***********************************************

		public BrushViewHolder(View itemView) {
			super(itemView);
			this.brushLayout = (LinearLayout)itemView.findViewById(R.id.lay_brush);
			this.brushImage = (ImageView)itemView.findViewById(R.id.img_brush);
			this.progressBar = (ProgressBar)itemView.findViewById(R.id.progress_bar_brush);
			// clickListener is a field initializer, which runs after super() and before this body,
			// so it is already set here.
			this.brushLayout.setOnClickListener(this.clickListener);
		}

		//**************************** Events and Methods ****************************************

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// This can be RecyclerView.NO_POSITION (-1) if the row was removed or the data
				// changed before the next layout.
				int position = BrushViewHolder.this.getAdapterPosition();
				itemClickListener.onItemClick(position, v);
			}
		};
	}

	//---------------------------- Setter and Getter Methods --------------------------------------

	/**
	 * Implement this method and use the data for any purpose
	 */
	public interface BrushClickListener {
		/**
		 * When a item is clicked, the position of the item within the recyclerview
		 * The view clicked
		 * @param position					:	The  position
		 * @param view						:   The view
		 */
		public void onItemClick(int position, View view);
	}

	/**
	 * Assigns the item click listener
	 * @param l							:	The listener
	 */
	public void setOnItemClickListener(BrushClickListener l){
		// Rows read this field at click time, so a listener set after binding still takes effect.
		this.itemClickListener = l;
	}

}
