/*
 * Shows one image at a time from a paged list, full screen with pinch zoom, and lets the user step
 * forward and back, download or delete it, share it, or hand it to a set-as chooser. The list and
 * its total count live in the application object. onCreate copies them into images, and when
 * position runs past the copied entries, a POST fetches the next page of pageSize items, appends
 * it, writes the whole list back and shows the image at position. Share, wallpaper and download go
 * through prepareDownload, which reloads the image after clearing its cached copies and saves it
 * in SaveWallpaperTask. handleSavedImage then picks the follow-up action from the MyQueue flags.
 * Most failures are logged and reported with a toast instead of being thrown.
 */
package com.valratro.fivexdesigns.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.android.progressview.ProgressView;
import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.DashboardActivity;
import com.valratro.fivexdesigns.MyApplication;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.api.ApiUrlBuilder;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.valratro.fivexdesigns.dialogs.DialogHelper;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

public class ImageDetailsFragment extends Fragment {

	/**
	 * Log tag taken from the runtime class name and used for most Logger.log calls here.
	 */
	private String tag = this.getClass().getSimpleName();

	private ImageView fullImage;
	private TextView noMediaText;
	private TextView downloadText;
	private FrameLayout nextFrame;
	private FrameLayout downloadFrame;
	private FrameLayout shareFrame;
	private FrameLayout wallpaperFrame;
	private FrameLayout previousFrame;
	private ProgressDialog progressDialog;
	/**
	 * Created on first use by showProgress and reused for every later show and dismiss.
	 */
	ProgressView progressView;
	
	/**
	 * Gives fullImage pinch zoom; it is reset to its minimum scale after each successful load.
	 */
	private PhotoViewAttacher zoomAttacher;
	ImageLoader imageLoader;
    /**
     * Holds the client of the latest page request, so fetchImages can cancel it before starting
     * another.
     */
    private AsyncHttpClient apiRequest;
    /**
     * Local copy of the list kept in the application object; restoreImages refills it, and the
     * entry at position is the image being shown.
     */
    private ArrayList<ImageData> images;
    
    /**
     * Zero-based index into images of the image being shown; it is also sent as the start of a
     * page request.
     */
    private int position = 0;
    /**
     * Number of images the server reports, taken from the application object or the last page
     * response; showNext uses it as the upper bound.
     */
    private int totalCount = 0;
    
    private DialogHelper alertHelper = new DialogHelper();
	private boolean imageLoaded = false;
	
	private ImageData currentImage;
	
	/**
	 * Number of images asked for in each page request, sent as a string next to the start
	 * position.
	 */
	private int pageSize = 6;
	
	/**
	 * Default width, overwritten in onCreate by AdConfig.getImageSize and passed into the display
	 * URL.
	 */
	private int imageWidth = 720;
	/**
	 * Quality and format handed to AppUtils.saveBitmap when a downloaded bitmap is written to
	 * storage.
	 */
	private int imageQuality = 100;
	private String imageFormat = "jpg";
	
	/**
	 * The constructor only creates the empty list; arguments and stored images are read in
	 * onCreate.
	 */
	public ImageDetailsFragment() {
		images = new ArrayList<ImageData>();
	}

	/**
	 * The "start" and "total" values are read as decimal strings, so "start" = "3" gives position
	 * 3, and a non-numeric value throws NumberFormatException, which is not caught here. A
	 * "Category" entry holds an ImageData as JSON that becomes currentImage, so the view shows
	 * that image directly. The new ImageData() is replaced at once by Gson's result.
	 */
	private void loadArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("start")) {
				position = Integer.parseInt(bundle.getString("start"));
			}
			if (bundle.containsKey("total")) {
				totalCount = Integer.parseInt(bundle.getString("total"));
			}
			if (bundle.containsKey("Category")) {
				String rootData = bundle.getString("Category");
				Logger.log(tag, "Category Image Deatails::" + rootData);
				currentImage = new ImageData();
				Gson gson = new Gson();
				currentImage = gson.fromJson(rootData, ImageData.class);
			}
		}
	}

	/**
	 * Takes the library's shared ImageLoader; if this throws, imageLoader stays null and later
	 * display calls fail inside their own try blocks.
	 */
	private void initImageLoader() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The order matters. The arguments are read first, and then restoreImages replaces
		// totalCount with the application's stored count, so a "total" argument survives only if
		// that call throws before the assignment.
		loadArguments();
		AnalyticsTracker.trackScreen(getActivity(), "Image Details");
		initImageLoader();
		
		restoreImages(getActivity());
		// imageWidth has to be set before onCreateView, which may call displayImage right away.
		imageWidth = AdConfig.getImageSize(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_details, container,false);
		try {
			bindViews(view);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return view;
	}

	/**
	 * Binds the views and listeners, then shows either the image passed in "Category" or the image
	 * at position. In the second case a page is fetched if the local list is too short.
	 */
	private void bindViews(View view) {
		
		noMediaText = (TextView) view.findViewById(R.id.imgNoMedia);
		// The no-media text starts hidden; ResponseHandler shows it when the server answers with
		// statuscode 0.
		noMediaText.setText(R.string.no_service_available);
		noMediaText.setVisibility(View.GONE);
		
		nextFrame = (FrameLayout) view.findViewById(R.id.frm_next);
		nextFrame.setOnClickListener(navClickListener);
		previousFrame = (FrameLayout) view.findViewById(R.id.frm_previous);
		previousFrame.setOnClickListener(navClickListener);
		
		shareFrame = (FrameLayout) view.findViewById(R.id.frmShare);
		shareFrame.setOnClickListener(actionClickListener);
		
		downloadText = (TextView) view.findViewById(R.id.imgDownload);
		
		downloadFrame = (FrameLayout) view.findViewById(R.id.frmDownload);
		downloadFrame.setOnClickListener(actionClickListener);
		
		wallpaperFrame = (FrameLayout) view.findViewById(R.id.frmSetAsWallpaper);
		wallpaperFrame.setOnClickListener(actionClickListener);

		fullImage = (ImageView) view.findViewById(R.id.imgFullPhoto);

		// CENTER_INSIDE keeps the whole image visible at the minimum scale.
		zoomAttacher = new PhotoViewAttacher(fullImage);
		zoomAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
		if (currentImage != null) {
            displayImage();
		}else{
			loadCurrentImage();
		}
		
	}
	
	/**
	 * Moves forward only while another index exists: with totalCount 10, position 9 is the last
	 * and the tap does nothing. Each step loads the image and asks the dashboard to process an ad.
	 */
	private void showNext() {
        if (position < totalCount-1) {
            position ++;
            loadCurrentImage();
            if(getActivity() instanceof DashboardActivity){
				DashboardActivity activity = (DashboardActivity) getActivity();
				if(activity!=null){
					activity.processAd();
				}
			}
        }		
	}
	/**
	 * Mirror of showNext: at position 0 the tap does nothing.
	 */
	private void showPrevious() {
        if (position > 0) {
            position --;
            loadCurrentImage();
            if(getActivity() instanceof DashboardActivity){
    			DashboardActivity activity = (DashboardActivity) getActivity();
    			if(activity!=null){
    				activity.processAd();
    			}
    		}
        }		
	}
	
	/**
	 * Shows images[position] when the local list has it, otherwise requests the page starting at
	 * position. For example, with six stored images, position 5 is shown at once, while position 6
	 * triggers fetchImages(1), and the response later calls back into this method.
	 */
	private void loadCurrentImage() {
		try {
			// Guard for an index one past the end, such as totalCount 0 with position 0, so no
			// fetch is made for an empty set.
			if(position == totalCount){
				return;
			}
			
			if (images.size() > position) {
				currentImage = images.get(position);
				displayImage();
				if(getActivity() instanceof DashboardActivity){
					DashboardActivity activity = (DashboardActivity) getActivity();
					if(activity!=null){
						activity.showRotateAd();
					}
				}
			} else {
				// Direction 1 tells ResponseHandler to step position back by one if this fetch
				// brings no images.
				fetchImages(1);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Without a network, a settings dialog is shown and nothing is requested. Otherwise any
	 * earlier request is cancelled, a fresh client is prepared by AppUtils.setupRequest and the
	 * page request is posted, with the result arriving in ResponseHandler.
	 */
	private void fetchImages(final int direction) {

		if (!AppUtils.isNetworkAvailable(getActivity())) {
			
			alertHelper.showSettingsDialog(getActivity(),
					getString(R.string.connection_title),
					getString(R.string.connection_not_available), false);
			return;
		}

		try {
			
			// The start index and page size are sent as strings, for example "6" and "6" when
			// position is 6.
			RequestParams params = ApiUrlBuilder
					.getImageParams(getActivity(), ""+position, "" +pageSize);
			
			// Cancels any request still running from the previous fetch, so only the newest page
			// request is in flight.
			if(apiRequest!=null){
				apiRequest.cancelRequests(getActivity(), true);
			}
			
        	apiRequest = new AsyncHttpClient();
			AppUtils.setupRequest(getActivity(),apiRequest,true);
			apiRequest.post(getActivity(),
    			           ApiUrlBuilder.getImagesUrl(getActivity()),
    					  	params,
							new ResponseHandler(direction));
			
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Writes the list and count into the application object, where they outlive this fragment;
	 * restoreImages reads them back.
	 */
	public void storeImages(Context cntxt, ArrayList<ImageData> imgs, int totalCount){
		try {
			MyApplication app = (MyApplication) cntxt.getApplicationContext();
			app.storeImages(imgs);
			app.setTotalCount(totalCount);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	/**
	 * Replaces the local list with the application's copy. Clearing first keeps entries from being
	 * doubled when this runs right after storeImages with the same list.
	 */
	public void restoreImages(Context cntxt){
		try {
			MyApplication app = (MyApplication) cntxt.getApplicationContext();
			images.clear();
			images.addAll(app.getImages());
			totalCount = app.getTotalCount();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Clears the old bitmap, then asks the loader for the URL sized by imageWidth. The listener
	 * disables the action buttons while loading. Only a successful load re-enables them, resets
	 * the zoom and refreshes the download label. A failure hides the progress and shows a toast,
	 * and a cancel only hides the progress.
	 */
	private void displayImage() {

		fullImage.setImageBitmap(null);
		Logger.log(tag, "required_height:" + imageWidth);
				
		imageLoader.displayImage(
				ApiUrlBuilder.getImageUrl(getActivity(), currentImage, imageWidth),
				fullImage, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageuri, View view) {
						showProgress(true);
						disableButtons();
					}

					@Override
					public void onLoadingCancelled(String imageuri, View view) {
						try {
						   showProgress(false);						
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

					@Override
					public void onLoadingFailed(String imageuri, View view,FailReason failReason) {
						try {
							Logger.log(tag,"failReason getCause:" + failReason.getCause());
							Logger.log(tag,"failReason getType:" + failReason.getType());
							
							showProgress(false);
							alertHelper.showToast(getActivity(),getString(R.string.msg_fail_to_load_image));
							
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

					@Override
					public void onLoadingComplete(String imageuri, View view, Bitmap bitmap) {
						try {
							showProgress(false);
							// Resetting to the minimum scale stops the previous image's zoom from
							// carrying over; update makes the attacher recompute for the new
							// drawable.
							zoomAttacher.setScale(zoomAttacher.getMinimumScale());
							zoomAttacher.update();

							imageLoaded = true;
							enableButtons();
							updateDownloadButton();
						} catch (Exception e) {
							Logger.logException(e);
						}

					}
				});

	}
		
	/**
	 * Handles download, set-as-wallpaper and share taps. If the host dashboard lacks storage
	 * permission, the permission is requested and this tap performs no action. Nothing runs either
	 * while currentImage is null.
	 */
	View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean permissionRequested = false;
			if(getActivity() instanceof DashboardActivity){
				DashboardActivity activity = (DashboardActivity) getActivity();
				if(activity!=null && !activity.hasStoragePermissions()){
					permissionRequested = true;
					activity.requestStoragePermission(RequestCodes.ACCESS);
				}
			}
						
			if(!permissionRequested && currentImage != null){
				
				// The download frame toggles: an image not yet saved is downloaded, while a saved
				// one is deleted from storage and the label is refreshed.
				if (v == downloadFrame) {
					
					if(!AppUtils.isImageSaved(ImageDetailsFragment.this.getActivity(), currentImage)) {
						AnalyticsTracker.trackEvent(getActivity(),
								"Google Play Store",
								"Image Details",
								"Download");
						downloadImage();						
					}else {
						AnalyticsTracker.trackEvent(getActivity(),
								"Google Play Store",
								"Image Details",
								"Delete");
						
						String sdcardPath = AppUtils.getSavedImagePath(getActivity(), currentImage);
						if (sdcardPath != null && sdcardPath.length() > 0) {
							File file = new File(sdcardPath);
							AppUtils.deleteFile(getActivity(), file);
						}
						updateDownloadButton();
					}
				} else if (v == wallpaperFrame) {
					
					AnalyticsTracker.trackEvent(getActivity(),
							"Google Play Store",
							"Image Details",
							"Set As Wallpaper");
					setAsWallpaper();
				} else if (v == shareFrame) {
					
					AnalyticsTracker.trackEvent(getActivity(),
							"Google Play Store",
							"Image Details",
							"Share");
					shareImage();
				}
			}
		}
	};
	

	/**
	 * Routes taps on the next and previous frames to showNext and showPrevious.
	 */
	View.OnClickListener navClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == nextFrame) {
				showNext();
			} else if (v == previousFrame) {
				showPrevious();
			}
		}
	};
	
	/**
	 * The label is set to Download first. The saved state is checked only when the host is a
	 * DashboardActivity with storage permission; otherwise the label stays at Download.
	 */
	private void updateDownloadButton() {
		downloadText.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_dash_download_pic, 0, 0);
		downloadText.setText(R.string.btn_download);
		
		if(getActivity() instanceof DashboardActivity){
			DashboardActivity activity = (DashboardActivity) getActivity();
			if(activity!=null && activity.hasStoragePermissions()){
				if (AppUtils.isImageSaved(
                  getActivity(),
                  currentImage)) {
					downloadText.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_dash_delete_pic, 0, 0);
					downloadText.setText(R.string.btn_del);
				}else {
					downloadText.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_dash_download_pic, 0, 0);
					downloadText.setText(R.string.btn_download);
				}
			}
		}
	}

	/**
	 * The three action frames are toggled together; displayImage and ResponseHandler disable them
	 * while a load runs.
	 */
	private void enableButtons() {
		downloadFrame.setEnabled(true);
		wallpaperFrame.setEnabled(true);
		shareFrame.setEnabled(true);
	}

	private void disableButtons() {
		downloadFrame.setEnabled(false);
		wallpaperFrame.setEnabled(false);
		shareFrame.setEnabled(false);
	}

	/**
	 * One ProgressView is created on first use and reused; hiding does nothing if none was ever
	 * created.
	 */
	private void showProgress(boolean show) {

		try {
			if (show) {
				if (progressView == null) {
					progressView = new ProgressView(getActivity());					
				}
				progressView.setColor(R.color.loader);
				progressView.show();
			} else {
				if (progressView != null) {
					progressView.dismiss();
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Needs a network even for a saved file. An unsaved image is queued with isShare set and
	 * downloaded first, after which handleSavedImage opens the share chooser. A saved image is
	 * shared straight from its stored path.
	 */
	public void shareImage() {

		if (!AppUtils.isNetworkAvailable(getActivity())) {
			alertHelper
					.showSettingsDialog(getActivity(),
							getString(R.string.connection_title),
							getString(R.string.connection_not_available),
							false);
			return;
		}

		if(!AppUtils.isImageSaved(ImageDetailsFragment.this.getActivity(), currentImage)) {
			
			MyQueue queue = new MyQueue();
			queue.photo = currentImage;
			queue.setAsWallpaper = false;
			queue.isShare = true;
			try {
				// The download starts only when getStorageDir returns a non-empty path.
				String sdcardPath = AppUtils.getStorageDir(getActivity(), true);
				if (sdcardPath != null && sdcardPath.length() != 0) {
					prepareDownload(queue);
				}
			} catch (Exception e) {
				Logger.logException(e);
			}

		}else {
			String sdcardPath = AppUtils.getSavedImagePath(getActivity(), currentImage);
			if (sdcardPath != null && sdcardPath.length() > 0) {
				shareImageFile(getActivity(), sdcardPath);
			}
		}
	}

	/**
	 * Same pattern as shareImage with setAsWallpaper set. Unsaved images are downloaded first, and
	 * saved ones go straight to openSetAsChooser.
	 */
	private void setAsWallpaper() {

		if (!AppUtils.isNetworkAvailable(getActivity())) {
			alertHelper
					.showSettingsDialog(getActivity(),
							getString(R.string.connection_title),
							getString(R.string.connection_not_available),
							false);
			return;
		}
		
		if(!AppUtils.isImageSaved(ImageDetailsFragment.this.getActivity(), currentImage)) {
			MyQueue queue = new MyQueue();
			queue.photo = currentImage;
			queue.setAsWallpaper = true;
			queue.isShare = false;
			try {
				String sdcardPath = AppUtils.getStorageDir(getActivity(), true);
				if (sdcardPath != null && sdcardPath.length() != 0) {
					prepareDownload(queue);
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}else {
			String sdcardPath = AppUtils.getSavedImagePath(getActivity(), currentImage);
			if (sdcardPath != null && sdcardPath.length() > 0) {
				openSetAsChooser(sdcardPath);
			}
		}
	}

	/**
	 * Plain download: both queue flags are false, so handleSavedImage ends with a success toast
	 * instead of a chooser.
	 */
	private void downloadImage() {

		if (!AppUtils.isNetworkAvailable(getActivity())) {
			alertHelper
					.showSettingsDialog(getActivity(),
							getString(R.string.connection_title),
							getString(R.string.connection_not_available),
							false);
			return;
		}

		MyQueue queue = new MyQueue();
		queue.photo = currentImage;
		queue.setAsWallpaper = false;
		queue.isShare = false;
		try {
			String sdcardPath = AppUtils.getStorageDir(getActivity(), true);
			if (sdcardPath != null && sdcardPath.length() != 0) {
				prepareDownload(queue);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Keeps one non-cancelable spinner dialog and updates its message on each show. Showing it
	 * while it is visible only changes the message, and hiding is ignored unless it is showing.
	 */
	private void showProgressDialog(boolean show , String message) {

		try {
			if (show) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				progressDialog.setMessage(message);
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Fetches the image for a queued action with the two-argument getImageUrl, not the width-sized
	 * URL used by displayImage. On success the bitmap goes to SaveWallpaperTask. On failure,
	 * cancel or a null bitmap, the dialog is dismissed.
	 */
	public void prepareDownload(final MyQueue queue) {

		String url = ApiUrlBuilder.getImageUrl(getActivity(), queue.photo);
		Logger.log(tag, "url_path:" + url);

		// Drop cached copies so the image is fetched again
		MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
		
		imageLoader.loadImage(url, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageuri, View view) {
				// The dialog text depends only on isShare, so wallpaper and download both show the
				// download message.
				String progressText = "";
				if (queue.isShare) {
					progressText = getString(R.string.preparing_to_share);
				} else {
					progressText = getString(R.string.download_pic);
				}
				showProgressDialog(true, progressText);
			}
			@Override
			public void onLoadingFailed(String imageuri, View view, FailReason failReason) {
				showProgressDialog(false, "");
				alertHelper.showToast(getActivity(),getString(R.string.msg_fail_to_load_image));
			}

			@Override
			public void onLoadingComplete(String imageuri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					// The bitmap is saved off the main thread, and the progress dialog stays up
					// until the task finishes.
					new SaveWallpaperTask(queue, loadedImage).execute();
				} else {
					showProgressDialog(false, "");
					alertHelper.showToast(getActivity(),
							getString(R.string.msg_fail_to_load_image));
				}
				
			}

			@Override
			public void onLoadingCancelled(String imageuri, View view) {
				
				showProgressDialog(false, "");
			}
		});

	}

	/**
	 * Re-derives the saved path from the image instead of using the path the task returned, passes
	 * the file to AppUtils.scanMediaFile and refreshes the download label. setAsWallpaper is
	 * checked before isShare, so a queue with both set opens the set-as chooser. With neither set,
	 * a success toast shows and the dashboard starts its external page with an ad.
	 */
	public void handleSavedImage(final MyQueue queue) {
		String sdcardPath = AppUtils.getSavedImagePath(getActivity(), queue.photo);
		if (sdcardPath != null && sdcardPath.length() > 0) {
			Logger.log("sdcardPath", sdcardPath);
			File img = new File(sdcardPath);
			
			AppUtils.scanMediaFile(getActivity(), img);
			updateDownloadButton();
			
			if (queue.setAsWallpaper) {
				openSetAsChooser(sdcardPath);
			} else if (queue.isShare) {
				shareImageFile(getActivity(), sdcardPath);
			} else {
				alertHelper.showToast(getActivity(),
						getString(R.string.msg_downloaded_successfully));
				
				if(getActivity() instanceof DashboardActivity){
					DashboardActivity dboard = (DashboardActivity) getActivity();
					if(dboard != null){
						dboard.startActivityWithAd(ImageDetailsFragment.this.getActivity(), null, AdConfig.EXTERNAL_PAGE);
					}
				}
			}
		}
	}
	
	/**
	 * Scans the file to get a content Uri, then offers an ACTION_ATTACH_DATA chooser for it. If
	 * building or starting that chooser throws, an ACTION_VIEW intent for the same Uri is tried. A
	 * path that is not an existing regular file does nothing.
	 */
	public void openSetAsChooser(String filePath) {
		try {
			final File file = new File(filePath);
			if (file.isFile()) {
				MediaScannerConnection.scanFile(getActivity(),
						new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, final Uri picUri) {
								try {
									// The scan callback can arrive off the main thread, so the
									// progress and activity work are posted with runOnUiThread.
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											showProgress(false);
											Logger.log(tag,"picUri : " + picUri);

											try {
												Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
												intent.addCategory(Intent.CATEGORY_DEFAULT);
												intent.setDataAndType(picUri, "image/*");
												intent.putExtra("mimeType","image/*");
												
												if(getActivity() instanceof DashboardActivity){
													DashboardActivity dactivity = (DashboardActivity) getActivity();
													if(dactivity != null)
														dactivity.startActivityForResult(Intent.createChooser(intent, "Set as:"), RequestCodes.CHOOSER);
													else{
														getActivity().startActivityForResult(Intent.createChooser(intent, "Set as:"), RequestCodes.CHOOSER);
													}
												}else {
													getActivity().startActivityForResult(Intent.createChooser(intent, "Set as:"), RequestCodes.CHOOSER);
												}
												
											} catch (Exception e) {
												Logger.logException(e);
												try {
													Intent wallpaperIntent = new Intent();
												    wallpaperIntent.setAction(Intent.ACTION_VIEW);
												    wallpaperIntent.setDataAndType(picUri, "image/*");
												    getActivity().startActivityForResult(wallpaperIntent, AdConfig.EXTERNAL_PAGE);
												} catch (Exception e2) {
													Logger.logException(e2);
												}
											}
										}
									});

								} catch (Exception e2) {
									Logger.logException(e2);
									showProgress(false);
									alertHelper.showToast(getActivity(),getString(R.string.msg_fail_to_load_image));
								}
							}
						});

			}
		} catch (Exception e) {
			Logger.logException(e);
			showProgress(false);
			alertHelper.showToast(getActivity(),getString(R.string.msg_fail_to_load_image));
		}
	}
	
	public void shareImageFile(Activity ctx, String sdcardpath) {

		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + sdcardpath));
			share.putExtra(Intent.EXTRA_TEXT,AdConfig.getShareText(ctx,"" + ctx.getString(R.string.default_share_text)));
			share.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name));
			share.setType("image/*");
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ctx.startActivityForResult(Intent.createChooser(share,"Share image by..."), RequestCodes.CHOOSER);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Writes the loaded bitmap to storage on a background thread and hands the resulting path back
	 * on the main thread. The queue travels with it, so the follow-up action is known there.
	 */
	private class SaveWallpaperTask extends AsyncTask<String, String, String> {

        private Bitmap bitmap;
        private MyQueue queue;
        String title = "";
		
		@Override
		protected String doInBackground(String... params) {
			return saveBitmap(params);
		}
		@Override
        protected void onPostExecute(String result) {
			handleSavedFile(result);
        }

        public SaveWallpaperTask(MyQueue queue, Bitmap bitmap) {
        	this.queue = queue;
            this.bitmap = bitmap;
        }
        @Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
        
        /**
         * Builds the file title from the image id and name and returns the saved path. It returns
         * null when the bitmap is null or saving throws; the inner failure goes to Logger.report,
         * the outer one is only logged.
         */
        protected String saveBitmap(String... params) {
        	String sdcardPath = null;
    		try {
    			title = "Tattoo on MyPic_" + queue.photo.id + "_" + queue.photo.name;
    			if (bitmap != null) {
    				try {
    					sdcardPath = AppUtils.saveBitmap(getActivity(), bitmap, title, imageQuality, imageFormat);
    				} catch (Exception e) {
    					Logger.report(getActivity(),"SaveFilesTask", e);
    				}
    			}
    		} catch (Exception e) {
    			Logger.logException(e);
    		}
    		return sdcardPath;
		}
		
		/**
		 * Dismisses the dialog first on every path. A non-empty path whose file exists leads to
		 * handleSavedImage. A missing file is passed to deleteFile and a toast is shown, and a
		 * null or empty path shows the save-failed toast.
		 */
		protected void handleSavedFile(String result) {
            super.onPostExecute(result);
            try {
				
				showProgressDialog(false, "");
				if (result != null && result.length() != 0) {
					Logger.log(tag, "Wallpaper has been download successfully.");
					File img = new File(result);
					if(img.exists()){
						handleSavedImage(queue);
					}else {
						AppUtils.deleteFile(getActivity(), img);
						alertHelper.showToast(getActivity(),getString(R.string.msg_fail_to_load_image));
					}
				} else {
					Toast.makeText(getActivity(),R.string.msg_failed_to_save_image,Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(),R.string.msg_failed_to_save_image,Toast.LENGTH_SHORT).show();
				Logger.logException(e);
			}
		}
	}
	
	/**
	 * Handles a page response. direction picks how position is undone when nothing usable arrives:
	 * 1 steps back, -1 steps forward and 0 resets to 0; only 1 is passed in this file.
	 */
	private class ResponseHandler extends AsyncHttpResponseHandler{

		// Decides how the position is reset when the request brings no images
		int direction;
		
		ResponseHandler(int direction){
			this.direction = direction;
		}
		/**
		 * Before the request runs, the buttons are disabled, the progress is shown and the image
		 * is cleared to transparent.
		 */
		@Override
		public void onStart() {
			super.onStart();
			try {
				disableButtons();
				showProgress(true);
				fullImage.setImageResource(android.R.color.transparent);
				
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		/**
		 * Decodes the body as UTF-8 JSON into a Category. statuscode 0 shows the no-media text and
		 * undoes the step. statuscode 1 with images appends them, saves and reloads the list and
		 * shows position. Anything else undoes the step and shows a no-images toast, as does an
		 * empty body.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			try {
				String msg = new String(bytes,"UTF-8");
				if(msg.length()>0){
					Logger.log(tag, "response:" + msg);
					Gson gson = new Gson();
					Category cat = gson.fromJson(msg, Category.class);
					if(cat!=null && cat.statuscode == 0){
						
						if(noMediaText.getVisibility() == View.GONE){
							noMediaText.setVisibility(View.VISIBLE);
						}
						if(direction == 1){
				        	position -= 1;
				        }else if(direction == -1){
				        	position += 1;				        	
				        }else if(direction == 0){
				        	position = 0;
				        }
			        	
					}else if(cat != null && cat.statuscode == 1 && cat.imageData != null && !cat.imageData.isEmpty()){
						if(noMediaText.getVisibility() == View.VISIBLE){
							noMediaText.setVisibility(View.GONE);
						}
						// total_count is parsed with Integer.valueOf, so a non-numeric value
						// throws before the page is added and the error is only logged. For
						// example, with position 6 and six stored images, a page of six makes the
						// list twelve long and loadCurrentImage shows index 6.
						totalCount = Integer.valueOf(cat.total_count);
						for(int i=0;i<cat.imageData.size();i++){
							images.add(cat.imageData.get(i));
						}
						storeImages(getActivity(), images, totalCount);
						// Round-trips through the application object, so the local list matches
						// what a later instance of this fragment restores.
						restoreImages(getActivity());
						
						loadCurrentImage();
					}else{
						if(direction == 1){
				        	position -= 1;
				        }else if(direction == -1){
				        	position += 1;				        	
				        }else if(direction == 0){
				        	position = 0;
				        }
						if(noMediaText.getVisibility() == View.VISIBLE){
							noMediaText.setVisibility(View.GONE);
						}
						alertHelper.showToast(ImageDetailsFragment.this.getActivity(), getString(R.string.msg_no_images_found));
					}
				}else{
					if(direction == 1){
			        	position -= 1;
			        }else if(direction == -1){
			        	position += 1;				        	
			        }else if(direction == 0){
			        	position = 0;
			        }
					alertHelper.showToast(ImageDetailsFragment.this.getActivity(), getString(R.string.msg_no_images_found));
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		
		/**
		 * Runs after success or failure: it hides the progress, re-enables the buttons and asks
		 * the dashboard to rotate its ad.
		 */
		@Override
		public void onFinish() {
			super.onFinish();
			
			try {
				showProgress(false);
				enableButtons();
				
				if(getActivity() instanceof DashboardActivity){
					DashboardActivity activity = (DashboardActivity) getActivity();
					if(activity!=null){
						activity.showRotateAd();
					}
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		/**
		 * A failed request undoes the step the same way as an empty answer but shows no message;
		 * the error text is only logged.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] bytes,Throwable thr) {
			try {
				if(direction == 1){
		        	position -= 1;
		        }else if(direction == -1){
		        	position += 1;				        	
		        }else if(direction == 0){
		        	position = 0;
		        }
				Logger.log(tag, "error:" + thr.getMessage());
				showProgress(false);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
}
