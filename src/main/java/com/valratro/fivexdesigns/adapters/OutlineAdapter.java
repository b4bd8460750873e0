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
 * The Outline Adapter
 */
public class OutlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	//--------------------------------- lcl Variables ---------------------------------------------

	private String tag;
	private Activity activity;
	private OutlineClickListener itemClickListener;
	private ImageLoader imageLoader;
	/**
	 * Paths or URIs of the outline images, one per row. Only setItems replaces them.
	 */
	private ArrayList<String> items;

	//-------------------------------- Constructor ------------------------------------------------

	/**
	 * Initialize
	 *
	 * @param activity					:	The activity
	 * @param imageLoader				:	The imageloader used to load the image
	 */
	public OutlineAdapter(Activity activity, ImageLoader imageLoader) {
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
				inflate(R.layout.item_outline, parent, false);
		OutlineViewHolder holder = new OutlineViewHolder(v);
		return holder;
	}

	/**
	 * Sets the outline items list
	 * @param list					:	The list to be set
	 */
	public void setItems(ArrayList<String> list) {
		try {
			// The caller's list is copied, so later edits to it don't reach the adapter. A null
			// list throws after the clear, so the adapter ends up empty, and the catch still lets
			// notifyDataSetChanged run.
			this.items.clear();
			this.items.addAll(list);
		} catch (Exception e) {
			Logger.logException(e);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index, so after setItems the same id can point to another outline.
		return position;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		final OutlineViewHolder viewHolder = (OutlineViewHolder)holder;
		try {
			// The view handed to onItemClick is this layout, so the listener can read the outline
			// path from its tag.
			viewHolder.outlineLayout.setTag(items.get(position));

			// A recycled holder keeps the last row's bitmap. Clearing it keeps that image from
			// showing while the new one loads.
			viewHolder.outlineImage.setImageResource(0);
			viewHolder.outlineImage.setImageBitmap(null);

			// The bar is made visible before the request, so the callbacks that hide it always
			// come later.
			viewHolder.progressBar.setVisibility(View.VISIBLE);

			Logger.log(tag, "outline_path:" + this.items.get(position));
			this.imageLoader.displayImage(this.items.get(position), viewHolder.outlineImage, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					viewHolder.progressBar.setVisibility(View.VISIBLE);
				}

				// Cancelled, failed and completed loads all hide the bar. Only a start shows it.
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
	public class OutlineViewHolder extends RecyclerView.ViewHolder {

		//***************************** Objects **************************************************

		private LinearLayout outlineLayout;
		private ImageView outlineImage;
		private ProgressBar progressBar;

		//**************************** Constructor ***********************************************

		public OutlineViewHolder(View itemView) {
			super(itemView);
			this.outlineLayout = (LinearLayout)itemView.findViewById(R.id.lay_outline);
			this.outlineImage = (ImageView)itemView.findViewById(R.id.img_outline);
			this.progressBar = (ProgressBar)itemView.findViewById(R.id.progress_bar_outline);
			// clickListener is a field initializer. It runs after super() and before this body, so
			// it is already assigned here.
			this.outlineLayout.setOnClickListener(this.clickListener);
		}

		//**************************** Events and Methods ****************************************

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// This can be RecyclerView.NO_POSITION (-1) when the row was removed or the data
				// changed before the next layout.
				int position = OutlineViewHolder.this.getAdapterPosition();
				itemClickListener.onItemClick(position, v);
			}
		};
	}

	//---------------------------- Setter and Getter Methods --------------------------------------

	/**
	 * Implement this method and use the data for any purpose
	 */
	public interface OutlineClickListener {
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
	public void setOnItemClickListener(OutlineClickListener l){
		// The field is read on each click, so a listener set after the rows are bound still
		// receives clicks.
		this.itemClickListener = l;
	}

}
