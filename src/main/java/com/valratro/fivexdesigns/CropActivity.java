/*
 * Lets the user crop an image file whose path arrives in the "image_uri" extra, then hands the
 * cropped PNG's path back to the caller. onCreate reads that extra and finishes at once if it is
 * absent. Otherwise initViews wires every crop button to one shared listener and calls loadImage,
 * which asks the media scanner for a content Uri and loads it into the CropImageView. The ratio
 * buttons change the crop mode after an ad call, and the apply button saves the crop on a
 * background task, sets a "cropp_path" result and finishes. One lazily created progress view is
 * shown during loading and saving and hidden by their callbacks.
 */
package com.valratro.fivexdesigns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends BaseAdActivity {
	ImageLoader imageLoader;
	private CropImageView cropImageView;
	/**
	 * Holds the simple class name, used as the log tag and as the report label in loadImage and
	 * showProgress.
	 */
	private String tag = getClass().getSimpleName();
	/**
	 * Created on the first showProgress(true) and reused afterwards, so repeated show and hide
	 * calls act on one indicator.
	 */
	private com.android.progressview.ProgressView progressView;
	private ImageView freeCropButton, fitImageButton,
			applyButton, squareCropButton, ratio169Button,
			ratio43Button, ratio32Button, ratio23Button;
	private ImageView ratio34Button;
	private ImageView ratio916Button;
	/**
	 * Assigned in the background task just before saveCroppedImage reads it, so saveCroppedImage
	 * must not run before that assignment.
	 */
	private File croppedFile;
	/**
	 * Taken from the "image_uri" extra, but loadImage treats it as a file-system path, not as a
	 * Uri string.
	 */
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure to go fullscreen is only reported, and setup carries on.
		try {

			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} catch (Exception e) {
			Logger.report(getHostActivity(), "CropActivity Init", e);
		}

		setContentView(R.layout.activity_crop_image);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		// Without the extra there is nothing to crop, so the activity finishes and returns before
		// any views are set up or an image load begins.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("image_uri")) {
			imagePath = getIntent().getExtras().getString("image_uri");
		} else {
			finish();
			return;
		}

		AnalyticsTracker.trackScreen(getHostActivity(),"Cropper");
		initImageLoader();
		initViews();
		AppUtils.putBoolean(getHostActivity(),"previous_load_add_data",false);
		
		// Banner and start-up ads are requested only when a network is available.
		if(AppUtils.isNetworkAvailable(getHostActivity())){
			
		loadBannerAd();
			processAdOnStart();

		
		}
	}

	private void initImageLoader() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.warn(e);
		}

	}

	/**
	 * Looks up the views and starts the crop view in free mode, with handles always visible and
	 * guide lines shown only while touching. The apply button and all nine ratio or mode buttons
	 * share cropClickListener, which tells them apart by view identity. loadImage runs last, so
	 * the crop view is already configured when the image arrives.
	 */
	private void initViews() {
		((ImageView) findViewById(R.id.img_rate))
				.setOnClickListener(rateClickListener);

		applyButton = (ImageView) findViewById(R.id.img_applay);
		applyButton.setOnClickListener(cropClickListener);
		cropImageView = (CropImageView) findViewById(R.id.cropImageView);

		// init
		cropImageView
				.setCropMode(CropImageView.CropMode.FREE);
		
		cropImageView.setHandleShowMode(
				CropImageView.ShowMode.SHOW_ALWAYS);
		cropImageView.setGuideShowMode(
				CropImageView.ShowMode.SHOW_ON_TOUCH);

		freeCropButton = (ImageView) findViewById(R.id.img_crp_free);
		fitImageButton = (ImageView) findViewById(R.id.img_crp_fit);

		squareCropButton = (ImageView)findViewById( R.id.img_crp_square );
		ratio43Button = (ImageView) findViewById(R.id.img_crp_43);
		ratio34Button = (ImageView) findViewById(R.id.img_crp_34);
		ratio169Button = (ImageView) findViewById(R.id.img_crp_169);
		ratio916Button = (ImageView) findViewById(R.id.img_crp_916);
		ratio32Button = (ImageView) findViewById(R.id.img_crp_32);
		ratio23Button = (ImageView) findViewById(R.id.img_crp_23);
		
		freeCropButton.setOnClickListener(cropClickListener);
		fitImageButton.setOnClickListener(cropClickListener);
		squareCropButton.setOnClickListener(cropClickListener);
		ratio43Button.setOnClickListener(cropClickListener);
		ratio34Button.setOnClickListener(cropClickListener);
		ratio169Button.setOnClickListener(cropClickListener);
		ratio916Button.setOnClickListener(cropClickListener);
		ratio23Button.setOnClickListener(cropClickListener);
		ratio32Button.setOnClickListener(cropClickListener);
		loadImage();

	}

	/**
	 * Takes the current crop as a bitmap and writes it as PNG (the quality value has no effect on
	 * lossless PNG) into croppedFile; try-with-resources closes the stream. The file is then
	 * passed to the media scan. Returns the absolute path, or null if the write throws an
	 * IOException.
	 */
	private String saveCroppedImage() {
		Bitmap bitmap = cropImageView.getCroppedBitmap();
		try (FileOutputStream out = new FileOutputStream(croppedFile)) {

			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		AppUtils.scanMediaFile(getHostActivity(), croppedFile);

		Logger.debug(tag, "crop_path:" + croppedFile.getAbsolutePath());
		return croppedFile.getAbsolutePath();
	}

	@Override
	public void onBackPressed() {
		// Marks the result as cancelled before the default back handling finishes the activity.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Shows a toast when offline; otherwise logs an analytics event and opens the rating flow
	 * through AdConfig.
	 */
	View.OnClickListener rateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (!AppUtils.isNetworkAvailable(getHostActivity())) {
					dialogHelper.showToast(getHostActivity(),
							getString(R.string.connection_not_available));
				} else {
					AnalyticsTracker.trackEvent(
							getHostActivity(),
							"Google Play Store",
							"Dashboard",
							getString(R.string.btn_rate_us));
					AdConfig.rateApp(getHostActivity());
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	};

	/**
	 * If storage permission is missing, the click only triggers a permission request, and the user
	 * has to tap again after granting it.
	 */
	View.OnClickListener cropClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			boolean skip = false;
			if (!hasStoragePermissions()) {
				skip = true;
				requestStoragePermission(RequestCodes.STORAGE_PERMISSION);
			}
			if (!skip) {
				if (view == applyButton) {
					try {
						// onPreExecute shows progress on the UI thread, doInBackground writes the
						// file, and onPostExecute hides progress and finishes, whether or not the
						// save succeeded.
						AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								showProgress(true);
							}

							@Override
							protected Void doInBackground(Void... params) {
								try {

									// The name uses epoch seconds. For example, 5,000,999 ms
									// becomes 5000, giving "cropped_5000.png" in the app's private
									// files directory, so two saves within the same second share a
									// name.
									croppedFile = new File(getFilesDir(),
											"cropped_"
													+ (System
															.currentTimeMillis() / 1000)
													+ ".png");
									// The caller has to read the path under the exact key
									// "cropp_path". The value is null when saveCroppedImage
									// failed.
									Intent intent = new Intent();
									intent.putExtra("cropp_path",
											saveCroppedImage());
									setResult(RESULT_OK, intent);

								} catch (Exception e) {
									Logger.report(getHostActivity(),
											"cropped_", e);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								showProgress(false);
								CropActivity.this.finish();
							}
						};
						asyncTask.execute();
					} catch (Exception e) {
						Logger.report(getHostActivity(), "cropped_", e);
					}

				} else if (view == freeCropButton) {
					try {
						// If processAd throws, the crop mode is left unchanged and the exception
						// is only logged; the same pattern applies to each branch below.
						processAd();
						cropImageView
								.setCropMode(CropImageView.CropMode.FREE);
					} catch (Exception e) {
						Logger.warn(e);
					}
				}else if(view==fitImageButton){
					try{
					processAd();
					cropImageView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
					}catch(Exception e){
						Logger.warn(e);
					}
				}else if(view==squareCropButton){
					try {
						processAd();
						cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
					} catch (Exception e) {
						Logger.warn(e);
					}
				}else if(view==ratio43Button){
					try{
					processAd();
					cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);
					}catch(Exception e){
						Logger.warn(e);
					}
				}else if(view==ratio34Button){
					try {
						processAd();
						cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
					} catch (Exception e) {
						Logger.warn(e);
					}
				}
					else if(view==ratio169Button){
						try{
						processAd();
						cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
						}catch(Exception e){
							Logger.warn(e);
						}	
				}else if(view==ratio916Button){
					try {
						processAd();
						cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
					} catch (Exception e) {
						Logger.warn(e);
					}
				}
				else if(view==ratio32Button){
					try{
					processAd();
					// The 3:2 and 2:3 choices are applied as custom width-to-height ratios rather
					// than as CropMode constants.
					cropImageView.setCustomRatio(3, 2);
					}catch(Exception e){
						Logger.warn(e);
					}
				}else if(view==ratio23Button){
					try {
						processAd();
						cropImageView.setCustomRatio(2, 3);
					} catch (Exception e) {
						Logger.warn(e);
					}
				}

		
			}

		}

	};

	/**
	 * Shows progress first. If the path names a regular file, it scans that file to obtain a
	 * content Uri and passes the Uri to the crop view. The progress view is hidden by the load
	 * callbacks or by the error paths.
	 */
	private void loadImage() {
		Logger.debug(tag, "file_path:" + imagePath);
		try {
			showProgress(true);
			File file = new File(imagePath);
			if (file.isFile()) {
				MediaScannerConnection.scanFile(getHostActivity(),
						new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								// Only a non-null Uri from the scan leads to a load.
								if (uri != null) {
									try {
										// The crop view is a UI component, so the load is posted
										// to the UI thread instead of running in the scan
										// callback.
										getHostActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														Logger.debug(
																tag,
																"picUri : "
																		+ uri);
														try {
															cropImageView
																	.startLoad(uri,
																			new LoadCallback() {

																				@Override
																				public void onSuccess() {
																					showProgress(false);
																					
																				}

																				@Override
																				public void onError() {
																					showProgress(false);
																					dialogHelper
																							.showToast(
																									getHostActivity(),
																									getString(R.string.msg_fail_to_load_image));

																				}
																			});

														} catch (Exception e) {
															Logger.report(
																	getHostActivity(),
																	tag, e);
														}
													}
												});
									} catch (Exception e) {
										Logger.report(getHostActivity(), tag, e);
										showProgress(false);
										dialogHelper
												.showToast(
														getHostActivity(),
														getString(R.string.msg_fail_to_load_image));

									}
								}
							}
						});
			}
		} catch (Exception e) {
			Logger.report(getHostActivity(), tag, e);
			showProgress(false);
			dialogHelper.showToast(getHostActivity(),
					getString(R.string.msg_fail_to_load_image));

		}
	}

	/**
	 * On show, it creates the indicator once, sets its color and shows it. On hide, it dismisses
	 * the indicator only if it was ever created, so hiding before any show does nothing.
	 */
	private void showProgress(boolean show) {
		try {
			if (show) {
				if (progressView == null) {
					progressView = new com.android.progressview.ProgressView(
							getHostActivity());
				}
				progressView.setColor(R.color.loader);
				progressView.show();
			}

			else {
				if (progressView != null) {
					progressView.dismiss();
			
					}
				}

			} catch (Exception e) {
				try {
					Logger.report(getHostActivity(), tag, e);
			} catch(Exception ex){
				Logger.report(getHostActivity(),tag,ex);
			}
			}
		}

	

	/**
	 * Any returning activity result hides a progress indicator that may still be showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showProgress(false);
	}
}
