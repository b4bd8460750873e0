package com.valratro.fivexdesigns.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.utils.Logger;

import java.util.ArrayList;

public final class FontFaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	//--------------------------------- lcl Variables ---------------------------------------------

	private String tag;
	private FontFaceClickListener itemClickListener;
	/**
	 * Font file names inside the assets "Fonts" folder, one per row.
	 */
	private ArrayList<String> items;
	private Activity activity;

	//-------------------------------- Constructor ------------------------------------------------

	/**
	 * Initialize
	 */
	public FontFaceAdapter(Activity activity) {
		this.tag = this.getClass().getSimpleName();
		this.items = new ArrayList<String>();
		this.activity = activity;
	}

	//---------------------------- Recyclerview Adapter Methods -----------------------------------

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate the layout, initialize the View Holder
		View v = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.item_text, parent, false);
		FontFaceViewHolder holder = new FontFaceViewHolder(v);
		return holder;
	}

	/**
	 * Sets the font items list
	 * @param list					:	The list to be set
	 */
	public void setItems(ArrayList<String> list) {
		try {
			this.items.clear();
			// The caller's list is copied. A null list throws after the clear, so the adapter ends
			// up empty, and notifyDataSetChanged still runs.
			this.items.addAll(list);
		} catch (Exception e) {
			Logger.logException(e);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index, not tied to the font name.
		return position;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		FontFaceViewHolder viewHolder = (FontFaceViewHolder)holder;
		try {
			// The clicked view given to onItemClick is this layout, and its tag holds the font
			// file name.
			viewHolder.fontLayout.setTag(this.items.get(position));
			try {
				// Every row shows this sample text. It is set before the typeface so the row still
				// has text if the font fails to load.
				viewHolder.fontText.setText("Abc");
				// For example, item "x.ttf" loads asset "Fonts/x.ttf". createFromAsset throws if
				// the asset can't be read. The inner catch then leaves whatever typeface the view
				// already had, which on a recycled view may be another row's.
				viewHolder.fontText.setTypeface(Typeface.createFromAsset(this.activity.getAssets(), "Fonts/" + this.items.get(position)));
			} catch (Exception e) {
				Logger.logException(e);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	//---------------------------- Inner Classes ---------------------------------------------

	/**
	 * The View Holder to be passed to recyclerview
	 * Contains the Views as well as the ClickListeners
	 */
	public class FontFaceViewHolder extends RecyclerView.ViewHolder {

		//***************************** Objects **************************************************

		private LinearLayout fontLayout;
		private TextView fontText;

		//**************************** Constructor ***********************************************

		public FontFaceViewHolder(View itemView) {
			super(itemView);
			this.fontLayout = (LinearLayout)itemView.findViewById(R.id.lay_font_face);
			this.fontText = (TextView)itemView.findViewById(R.id.txt_font_face);
			// clickListener is a field initializer, which has already run by this point in the
			// constructor.
			this.fontLayout.setOnClickListener(this.clickListener);
		}

		//**************************** Events and Methods ****************************************

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// This can be RecyclerView.NO_POSITION (-1) if the row is gone or the data changed
				// before the next layout.
				int position = FontFaceViewHolder.this.getAdapterPosition();
				itemClickListener.onItemClick(position, v);
			}
		};
	}

	//---------------------------- Setter and Getter Methods --------------------------------------

	/**
	 * Implement this method and use the data for any purpose
	 */
	public interface FontFaceClickListener {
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
	public void setOnItemClickListener(FontFaceClickListener l){
		this.itemClickListener = l;
	}

}
