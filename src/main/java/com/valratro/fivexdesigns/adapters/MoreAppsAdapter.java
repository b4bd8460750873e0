package com.valratro.fivexdesigns.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.objects.MoreAppData;
import com.fivex.tattoo.banane.wala.apps.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MoreAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	//------------------------------------ Variables -----------------------------------------------

	private ImageLoader imageLoader;
	private Activity activity;
	private MoreAppsClickListener itemClickListener;
	/**
	 * One entry per app icon. Each row's tag holds the whole entry, not just its URL.
	 */
	private ArrayList<MoreAppData> items;

	//----------------------------------- Constructor ----------------------------------------------

	/**
	 * Initialize
	 * @param activity					:	The activity
	 * @param imageLoader				:	The imageloader used to load the image
	 */
	public MoreAppsAdapter(Activity activity, ImageLoader imageLoader) {
		this.items = new ArrayList<MoreAppData>();
		this.activity = activity;
		this.imageLoader = imageLoader;
	}

	//--------------------------------- Overriddes Methods -----------------------------------------

	/**
	 * Used to return the viewholder
	 * @param parent					:	The parent ViewGroup
	 * @param viewType					:	The viewtype, int
	 * @return							:	The viewholder
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate the layout, initialize the View Holder
		View v = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.item_more_apps, parent, false);
		MoreAppsViewHolder holder = new MoreAppsViewHolder(v);
		return holder;
	}

	/**
	 * Sets the data items
	 * @param list					:	The list to be set
	 */
	public void setItems(ArrayList<MoreAppData> list) {
		// The caller's list is copied. There is no catch here, so a null list throws to the caller
		// after the items were cleared and before the change is notified.
		this.items.clear();
		this.items.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Returns the item id
	 * @param position						:	The position
	 */
	@Override
	public long getItemId(int position) {
		// The id is the row index, so it follows the position, not the app entry.
		return position;
	}

	/**
	 * Returns the item count
	 */
	@Override
	public int getItemCount() {
		return this.items.size();
	}

	/**
	 * Loads the data into the holder
	 * @param holder						:							:	The RecyclerViewHolder
	 * @param position						:							:	The position
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Initializations
		MoreAppsViewHolder viewHolder = (MoreAppsViewHolder)holder;
		// The view passed to onItemClick is this layout, so a listener can read the MoreAppData
		// from its tag.
		viewHolder.moreAppsLayout.setTag(this.items.get(position));
		// app_icon_url is passed unchanged, so it must be a URI the loader accepts. Exceptions
		// here reach RecyclerView because there is no catch.
		this.imageLoader.displayImage(this.items.get(position).app_icon_url, viewHolder.moreAppsImage);
	}

	//--------------------------------- Inner Classes ----------------------------------------------

	/**
	 * Used to hold views and click listener
	 */
	public class MoreAppsViewHolder extends RecyclerView.ViewHolder {

		//--------------------------------- lcl Variables ----------------------------------------------

		private LinearLayout moreAppsLayout;
		private ImageView moreAppsImage;

		//----------------------------------- Constructor ----------------------------------------------

		public MoreAppsViewHolder(View itemView) {
			super(itemView);

			// Initialize Views
			this.moreAppsLayout = (LinearLayout)itemView.findViewById(R.id.lay_more_apps);
			// The click listener set below is a field initializer, which runs before this
			// constructor body, so it is non-null there.
			this.moreAppsImage = (ImageView)itemView.findViewById(R.id.img_more_apps);

			// Set the click listener
			this.moreAppsLayout.setOnClickListener(this.clickListener);
		}

		//--------------------------------- Events and Methods -----------------------------------------

		View.OnClickListener clickListener = new View.OnClickListener() {

			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row was removed or
			// the data changed before the next layout.
			@Override
			public void onClick(View v) {
				// Getting the clicked position
				int position = MoreAppsViewHolder.this.getAdapterPosition();

				// Calling the external method so that the data can be used for any desired purpose
				itemClickListener.onItemClick(position, v);
			}
		};
	}

	//------------------------------------ Interfaces ----------------------------------------------

	/**
	 * Implement this method and use the data for any purpose
	 */
	public interface MoreAppsClickListener {
		/**
		 * When a item is clicked, the position of the item within the recyclerview
		 * And the view clicked
		 * @param position					:	The  position
		 * @param view						:   The view
		 */
		void onItemClick(int position, View view);
	}

	//-------------------------------- Others ------------------------------------------------

	/**
	 * Assigns the item click listener
	 * @param l							:	The listener
	 */
	public void setOnItemClickListener(MoreAppsClickListener l){
		// Rows read this field when clicked, so the listener can be set or replaced after binding.
		this.itemClickListener = l;
	}

}
