/*
 * Backs a list or grid of local images through an internal list of path strings. setItems replaces
 * the whole list and triggers a redraw, getView reuses recycled row views through a holder kept in
 * the view's tag, and each row asks the shared ImageLoader to load its path as a file URI. getItem
 * and getPath read the same list by index.
 */
package com.valratro.fivexdesigns.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fivex.tattoo.banane.wala.apps.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.fivexdesigns.utils.Logger;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	//---------------------------- lcl variables --------------------------------------------------

	private String tag;
	/**
	 * Built once in the constructor from the activity, so the activity must be non-null when the
	 * adapter is created.
	 */
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private ArrayList<String> items;
	private Activity activity;

	//---------------------------- ViewHolder Class -----------------------------------------------

	/**
	 * Main View Holder class
	 */
	public class GalleryViewHolder {
		ImageView image;
	}

	//---------------------------- Overridden Methods ---------------------------------------------

	@Override
	public Object getItem(int position) {
		// Delegates to getPath without a try block, so a position outside the list throws here,
		// while getView catches the same failure.
		return this.getPath(position);
	}

	//---------------------------- Constructor ----------------------------------------------------

	/**
	 * Initializes lcl variables
	 * @param activity					:	The activity
	 * @param imageLoader				:	The Imageloader
	 */
	public GalleryAdapter(Activity activity, ImageLoader imageLoader) {
		super();
		this.tag = this.getClass().getSimpleName();
		this.items = new ArrayList<String>();
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//---------------------------- Adapter Methods ------------------------------------------------

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Used to get image path from list
	 * @param position					:	The path index position
	 * @return							:	The image path
	 */
	public String getPath(int position) {
		return this.items.get(position);
	}

	/**
	 * Sets the image paths list
	 * @param list					:	The list to be set
	 */
	public void setItems(ArrayList<String> list) {
		// Copies into the existing list rather than keeping the caller's list. If the argument is
		// null, addAll fails after clear has run, so the adapter ends up empty and still notifies.
		try {
			this.items.clear();
			this.items.addAll(list);
		} catch (Exception e) {
			Logger.logException(e);
		}
		notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GalleryViewHolder holder = null;
		// Inflates a row only when no recycled view is offered, and stores the holder in the tag
		// so later calls skip the findViewById lookup.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_gallery, null);
			holder = new GalleryViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imageview);
			convertView.setTag(holder);
		} else {
			holder = (GalleryViewHolder) convertView.getTag();
		}

		try {
			// Clears the recycled row first so it doesn't show the previous position's image while
			// the new one loads.
			holder.image.setImageResource(0);
			holder.image.setImageBitmap(null);
			Logger.log(tag, "background_path:" + this.items.get(position));
			imageLoader.displayImage("file:///" + this.items.get(position), holder.image);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return convertView;
	}

}
