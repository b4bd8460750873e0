/*
 * Shows a paged grid of four image slots, keeping the loaded image records in one list whose page
 * window is chosen by a zero-based page index. On creation, records saved in the database and a
 * total count from preferences seed the list, which is then passed through the application object
 * and read back from it. Page changes first clear every slot and then either show images already
 * in the list or post a request for the missing page. The response callback appends the new
 * records and saves them, or undoes the page step when nothing arrives. Each image that finishes
 * loading is saved to the database.
 */
package com.valratro.fivexdesigns.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.DashboardActivity;
import com.valratro.fivexdesigns.MyApplication;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.api.ApiUrlBuilder;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.valratro.fivexdesigns.database.PixelWallDbHelper;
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

import java.util.ArrayList;

/**
 * Fragment for the four-slot dashboard page; the list, page index and total count are shared by
 * the click listeners, the loaders and the request callback.
 */
public class DashboardFragment extends Fragment {

	private TextView                      pageText;
	private TextView                      noMediaText;

	/**
	 * Shared loader instance set in onCreate; showImages and resetImages use it without a null
	 * check.
	 */
	ImageLoader                           imageLoader;
	private ImageView                     imageView1, imageView2, imageView3,
			imageView4;
	private ProgressBar                   progressBar1, progressBar2,
			progressBar3, progressBar4;
	private FrameLayout                   previousButton, nextButton;
	com.android.progressview.ProgressView progressView;
	private DialogHelper                  dialogHelper;
	/**
	 * Client of the last page request, kept so the next request can cancel it first.
	 */
	private AsyncHttpClient                    currentRequest;

	/**
	 * Requested image width: 720 until onCreate replaces it with the screen width.
	 */
	private int                           imageSize;
	/**
	 * Records for all pages loaded so far, in order; a page's slots read indices from
	 * currentPage*pageSize.
	 */
	private ArrayList<ImageData>          images;
	private String                        logTag;
	
	/**
	 * pageSize is the number of slots (4), currentPage is zero-based, and totalCount is the
	 * server's count of all images, with 0 meaning not yet known.
	 */
	private int                           pageSize, currentPage, totalCount;

	/**
	 * Sets defaults only; nothing here touches the activity, because the fragment is not attached
	 * yet.
	 */
	public DashboardFragment() {
		this.logTag = getClass().getSimpleName();
		this.dialogHelper = new DialogHelper();
		this.imageSize = 720;

		this.images = new ArrayList<ImageData>();
		
		this.pageSize = 4;
		this.currentPage = 0;
		this.totalCount = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.trackScreen(getActivity(), "Dashboard");
		
		// The screen width becomes the size asked for in every image URL.
		this.imageSize = AdConfig.getScreenWidth(getActivity());
		initImageLoader();
		
		PixelWallDbHelper db = new PixelWallDbHelper(getActivity());
		// The count that the request callback saves under this key on each successful page.
		totalCount = AppUtils.getInt(getActivity(), "TOTAL_COUNT", 0);
		images.clear();
		images.addAll(db.getAllImageData());
		// Storing into the application and then reading back means the list and totalCount end up
		// as whatever the application holds afterwards.
		storeImages(getActivity(), images,
				totalCount);
		loadImagesFromApp(getActivity());
	}
	
	/**
	 * A failure here is only logged, leaving imageLoader null.
	 */
	private void initImageLoader() {
		try {
			this.imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dashboard,
				container, false);

		// Binding errors are logged, so the layout is still returned even if some views stay
		// unbound.
		try {
			bindViews(rootView);
		} catch (Exception e) {
			Logger.logException(e);
		}

		return rootView;
	}
	/**
	 * Looks up the slots, their progress bars and the page buttons, attaches the listeners, and
	 * then shows the current page.
	 */
	private void bindViews(View rootView) {
		pageText = (TextView) rootView.findViewById(R.id.txt_page);
		// Hidden here; showImages still sets its text to the one-based page number.
		pageText.setVisibility(View.INVISIBLE);
		
		noMediaText = (TextView) rootView.findViewById(R.id.imgNoMedia);
		noMediaText.setBackgroundResource(R.drawable.bg_white);
		noMediaText.setText(R.string.no_service_available);
		noMediaText.setVisibility(View.GONE);

		nextButton = (FrameLayout) rootView.findViewById(R.id.frm_next);
		nextButton.setOnClickListener(pageClickListener);

		previousButton = (FrameLayout) rootView.findViewById(R.id.frm_previous);
		previousButton.setOnClickListener(pageClickListener);

		imageView1 = (ImageView) rootView.findViewById(R.id.image01);
		imageView1.setOnClickListener(imageClickListener);

		imageView2 = (ImageView) rootView.findViewById(R.id.image02);
		imageView2.setOnClickListener(imageClickListener);

		imageView3 = (ImageView) rootView.findViewById(R.id.image03);
		imageView3.setOnClickListener(imageClickListener);

		imageView4 = (ImageView) rootView.findViewById(R.id.image04);
		imageView4.setOnClickListener(imageClickListener);

		progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar01);
		progressBar1.setVisibility(View.GONE);
		progressBar2 = (ProgressBar) rootView.findViewById(R.id.progressBar02);
		progressBar2.setVisibility(View.GONE);
		progressBar3 = (ProgressBar) rootView.findViewById(R.id.progressBar03);
		progressBar3.setVisibility(View.GONE);
		progressBar4 = (ProgressBar) rootView.findViewById(R.id.progressBar04);
		progressBar4.setVisibility(View.GONE);

		// -2 matches none of the page steps in changePage, so currentPage stays as it is and only
		// that page is shown or fetched.
		changePage(-2);
	}

	/**
	 * Opens the record held in the tapped slot's tag; empty slots have a null tag after
	 * resetImages and are only logged.
	 */
	View.OnClickListener imageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ImageData item = (ImageData) v.getTag();
			if (item != null) {
				// Absolute position of the tapped image in the full list, e.g. page 2, third slot:
				// 2*4 + 2 = 10.
				int id = (currentPage * pageSize);
				if (v == imageView1) {
					id += 0;
				} else if (v == imageView2) {
					id += 1;
				} else if (v == imageView3) {
					id += 2;
				} else if (v == imageView4) {
					id += 3;
				}

				openImage(item, id);
			} else {
				Logger.log(logTag, "No photo");
			}

		}
	};

	/**
	 * Sends the record to the activity as Gson JSON, along with its position and the total, both
	 * as strings; nothing happens unless the host is a DashboardActivity.
	 */
	private void openImage(ImageData item, int id) {
		try {
			String jsonString = new com.google.gson.Gson()
					.toJson(item);
			Logger.log(logTag, "Category::" + jsonString);
			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity activity = (DashboardActivity) getActivity();
				if (activity != null) {
					activity.showImageDetails("" + id,
							"" + totalCount, jsonString);
				}
			}

		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Moves one page forward or back within the bounds set by totalCount; a unknown total (0)
	 * instead resets to the first page, which fetches it if needed.
	 */
	View.OnClickListener pageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (totalCount != 0) {
				Logger.log(logTag, "page number:"
						+ (totalCount / pageSize));
				if (v == nextButton) {
					// Index of the last page; for totalCount 10 it is (10-1)/4 = 2, so pages 0 to
					// 2 can be reached.
					if (currentPage != ((totalCount - 1) / pageSize)) {
						changePage(1);
						if (getActivity() instanceof DashboardActivity) {
							DashboardActivity activity = (DashboardActivity) getActivity();
							if (activity != null) {
								activity.processAd();
							}
						}
					}
				} else if (v == previousButton) {
					if (currentPage != 0) {
						changePage(-1);
						if (getActivity() instanceof DashboardActivity) {
							DashboardActivity activity = (DashboardActivity) getActivity();
							if (activity != null) {
								activity.processAd();
							}
						}
					}
				}
			} else {
				Logger.log(logTag, "total page is " + totalCount);
				changePage(0);
			}

		}
	};

	/**
	 * type 1 moves forward, -1 back, 0 goes to the first page, and any other value keeps the
	 * current page; the slots are cleared before the index changes.
	 */
	public void changePage(final int type) {
		try {
			resetImages();
			if (type == 1) {
				currentPage++;
			} else if (type == -1) {
				currentPage--;
			} else if (type == 0) {
				currentPage = 0;
			}

			// One past the last index this page needs; for page 2 that is 12, so 12 cached records
			// show the page without a request.
			int end = (currentPage * pageSize) + pageSize;
			if (images.size() >= end) {
				// Show cached images
				showImages();
				if (getActivity() instanceof DashboardActivity) {
					DashboardActivity activity = (DashboardActivity) getActivity();
					if (activity != null) {
						activity.showRotateAd();
					}
				}
			} else if (totalCount != 0 && totalCount == images.size()) {
				// Show cached images
				showImages();
				if (getActivity() instanceof DashboardActivity) {
					DashboardActivity activity = (DashboardActivity) getActivity();
					if (activity != null) {
						activity.showRotateAd();
					}
				}
			} else if (AppUtils.isNetworkAvailable(getActivity())) {
				// Fetch the images of this page from the server
				String offset = "" + (pageSize * currentPage);
				String pagesize = "" + pageSize;
				RequestParams params = ApiUrlBuilder.getImageParams(getActivity(), offset, pagesize);

				// Cancels the request still running for an earlier page change, so its reply does
				// not land on top of this one.
				if (currentRequest != null) {
					currentRequest.cancelRequests(getActivity(), true);
				}
				currentRequest = new AsyncHttpClient();
				AppUtils.setupRequest(getActivity(), currentRequest, true);
				currentRequest.post(getActivity(),
						ApiUrlBuilder.getImagesUrl(getActivity()), params,
						new ImageRequestCallback(type));
			} else {
				// With no connection the page index has already changed but the slots stay empty.
				dialogHelper
						.showSettingsDialog(getActivity(),
								getString(R.string.connection_title),
								getString(R.string.connection_not_available),
								false);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Hands the list and total to the application object; failures, including a context whose
	 * application is not MyApplication, are only logged.
	 */
	public void storeImages(Context context, ArrayList<ImageData> imagesData,
			int totalCount) {
		try {
			MyApplication app = (MyApplication) context
					.getApplicationContext();
			app.storeImages(imagesData);
			app.setTotalCount(totalCount);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Replaces the list with the application's copy and takes its total count; on failure the list
	 * may be left cleared.
	 */
	public void loadImagesFromApp(Context context) {

		try {
			MyApplication app = (MyApplication) context
					.getApplicationContext();
			images.clear();
			images.addAll(app.getImages());
			totalCount = app.getTotalCount();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Creates the overlay loader once and reuses it for later requests.
	 */
	private void setLoading(boolean isLoading) {
		try {
			if (isLoading) {
				if (progressView == null) {
					progressView = new com.android.progressview.ProgressView(getActivity());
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
	 * Fills each of the four slots whose index exists in the list, so a short last page leaves the
	 * remaining slots blank.
	 */
	private void showImages() {
		// An empty list shows a toast instead and leaves the page number unchanged.
		if (images.size() > 0) {
			pageText.setText("" + (currentPage + 1));

			int start = currentPage * pageSize;
			// Now load images from the point we stored
			if (images.size() > start) {
				imageView1.setTag(images.get(start));
				imageLoader.displayImage(ApiUrlBuilder.getImageUrl(getActivity(), images.get(start),
						imageSize), imageView1,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								setImage1Loading(true);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								setImage1Loading(false);
								// Retries the same URL once without a listener, so a second
								// failure is neither tracked nor saved.
								imageLoader.displayImage(ApiUrlBuilder.getImageUrl(
										getActivity(), images.get(start),
										imageSize), imageView1);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								setImage1Loading(false);
								try {
									ImageData item = (ImageData) imageView1
											.getTag();
									// The tag is read again in case the slot was cleared before
									// the load finished; in that case nothing is saved.
									if (item != null) {
										PixelWallDbHelper db = new PixelWallDbHelper(
												getActivity());

										db.saveImageData(getActivity(), item);
									}
								} catch (Exception e) {
									Logger.logException(e);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								setImage1Loading(false);
							}
						});
			}
			// The same steps as the first slot, applied to index start + 1.
			if (images.size() > start + 1) {
				imageView2.setTag(images.get(start + 1));
				imageLoader.displayImage(ApiUrlBuilder.getImageUrl(getActivity(),
						images.get(start + 1), imageSize), imageView2,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								setImage2Loading(true);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								setImage2Loading(false);
								imageLoader.displayImage(ApiUrlBuilder.getImageUrl(
										getActivity(), images.get(start + 1),
										imageSize), imageView2);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								setImage2Loading(false);
								try {
									ImageData item = (ImageData) imageView2
											.getTag();
									if (item != null) {
										PixelWallDbHelper db = new PixelWallDbHelper(
												getActivity());
										db.saveImageData(getActivity(), item);
									}
								} catch (Exception e) {
									Logger.logException(e);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								setImage2Loading(false);
							}
						});
			}
			// The same steps as the first slot, applied to index start + 2.
			if (images.size() > start + 2) {
				imageView3.setTag(images.get(start + 2));
				imageLoader.displayImage(ApiUrlBuilder.getImageUrl(getActivity(),
						images.get(start + 2), imageSize), imageView3,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								setImage3Loading(true);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								setImage3Loading(false);
								imageLoader.displayImage(ApiUrlBuilder.getImageUrl(
										getActivity(), images.get(start + 2),
										imageSize), imageView3);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								setImage3Loading(false);
								try {
									ImageData item = (ImageData) imageView3
											.getTag();
									if (item != null) {
										PixelWallDbHelper db = new PixelWallDbHelper(
												getActivity());
										db.saveImageData(getActivity(), item);
									}
								} catch (Exception e) {
									Logger.logException(e);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								setImage3Loading(false);
							}
						});
			}
			// The same steps as the first slot, applied to index start + 3.
			if (images.size() > start + 3) {
				imageView4.setTag(images.get(start + 3));
				imageLoader.displayImage(ApiUrlBuilder.getImageUrl(getActivity(),
						images.get(start + 3), imageSize), imageView4,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								setImage4Loading(true);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								setImage4Loading(false);
								imageLoader.displayImage(ApiUrlBuilder.getImageUrl(
										getActivity(), images.get(start + 3),
										imageSize), imageView4);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								setImage4Loading(false);
								try {
									ImageData item = (ImageData) imageView4
											.getTag();
									if (item != null) {
										PixelWallDbHelper db = new PixelWallDbHelper(
												getActivity());
										db.saveImageData(getActivity(), item);
									}
								} catch (Exception e) {
									Logger.logException(e);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								setImage4Loading(false);
							}
						});
			}
		} else {
			// Reached only when the list is empty.
			String msg = getString(R.string.msg_no_images_found);
			dialogHelper.showToast(getActivity(), msg);
		}

	}

	/**
	 * Blanks all four slots, drops their tags, and cancels pending loads so an image still loading
	 * from the old page cannot appear in the new one.
	 */
	private void resetImages() {
		try {
			imageView1.invalidate();
			imageView1.setImageResource(R.drawable.transperent_full);
			imageView1.setTag(null);
			imageLoader.cancelDisplayTask(imageView1);

			imageView2.invalidate();
			imageView2.setImageResource(R.drawable.transperent_full);
			imageView2.setTag(null);
			imageLoader.cancelDisplayTask(imageView2);

			imageView3.invalidate();
			imageView3.setImageResource(R.drawable.transperent_full);
			imageView3.setTag(null);
			imageLoader.cancelDisplayTask(imageView3);

			imageView4.invalidate();
			imageView4.setImageResource(R.drawable.transperent_full);
			imageView4.setTag(null);
			imageLoader.cancelDisplayTask(imageView4);

			setImage1Loading(false);
			setImage2Loading(false);
			setImage3Loading(false);
			setImage4Loading(false);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Shows the first slot's progress bar while its image loads; the next three methods do the
	 * same for the other slots.
	 */
	public void setImage1Loading(boolean val) {
		if (val) {
			progressBar1.setVisibility(View.VISIBLE);
		} else {
			progressBar1.setVisibility(View.GONE);
		}

	}

	public void setImage2Loading(boolean val) {
		if (val) {
			progressBar2.setVisibility(View.VISIBLE);
		} else {
			progressBar2.setVisibility(View.GONE);
		}

	}

	public void setImage3Loading(boolean val) {
		if (val) {
			progressBar3.setVisibility(View.VISIBLE);
		} else {
			progressBar3.setVisibility(View.GONE);
		}
	}

	public void setImage4Loading(boolean val) {
		if (val) {
			progressBar4.setVisibility(View.VISIBLE);
		} else {
			progressBar4.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the reply for one page request, keeping the page index in step with what actually
	 * arrived.
	 */
	private class ImageRequestCallback extends AsyncHttpResponseHandler {

		// Page change that triggered this request; undone when no images arrive
		private int page;

		ImageRequestCallback(int type) {
			this.page = type;
		}

		@Override
		public void onStart() {
			super.onStart();
			// Shows the overlay for the length of the request; onFinish hides it.
			setLoading(true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] response) {
			try {
				String json = new String(response, "UTF-8");
				if (json.length() > 0) {
					Logger.log(logTag, "getImages response:"
							+ json);
					Category category = new com.google.gson.Gson()
							.fromJson(json, Category.class);
					// statuscode 0 shows the no-service text and moves the index back to where it
					// was before the page step.
					if (category != null && category.statuscode == 0) {

						if (noMediaText.getVisibility() == View.GONE) {
							noMediaText.setVisibility(View.VISIBLE);
						}

						// Reverses the step from changePage: forward is undone by going back, and
						// back by going forward.
						if (page == 1) {
							currentPage--;
						} else if (page == -1) {
							currentPage++;
						} else if (page == 0) {
							currentPage = 0;
						}
					} else if (category != null && category.statuscode == 1
							&& category.imageData != null
							&& !category.imageData.isEmpty()) {

						if (noMediaText.getVisibility() == View.VISIBLE) {
							noMediaText.setVisibility(View.GONE);
						}

						// Integer.valueOf throws on a non-numeric total_count; the outer catch
						// only logs it, so the page step is not undone in that case.
						totalCount = Integer.valueOf(category.total_count);
						// Saved so onCreate can restore the total next time.
						AppUtils.putInt(getActivity(), "TOTAL_COUNT",
								totalCount);

						for (int i = 0; i < category.imageData.size(); i++) {
							// Appended to the end, which matches the requested offset only when
							// the list held exactly the earlier pages.
							images.add(category.imageData.get(i));
						}
						storeImages(getActivity(), images, totalCount);
						// Reads the stored list back from the application object before showing
						// the page.
						loadImagesFromApp(getActivity());
						showImages();

					} else {
						if (noMediaText.getVisibility() == View.VISIBLE) {
							noMediaText.setVisibility(View.GONE);
						}

						if (page == 1) {
							currentPage--;
						} else if (page == -1) {
							currentPage++;
						} else if (page == 0) {
							currentPage = 0;
						}
						dialogHelper.showToast(getActivity(),
								getString(R.string.msg_no_images_found));
					}
				} else {
					// An empty body is handled in the same way as a reply with no images.
					if (page == 1) {
						currentPage--;
					} else if (page == -1) {
						currentPage++;
					} else if (page == 0) {
						currentPage = 0;
					}
					dialogHelper.showToast(getActivity(),
							getString(R.string.msg_no_images_found));
				}
			} catch (Exception e) {
				Logger.logException(e);
			}

		}

		@Override
		public void onFinish() {
			super.onFinish();
			setLoading(false);
			if (getActivity() instanceof DashboardActivity) {
				DashboardActivity activity = (DashboardActivity) getActivity();
				if (activity != null) {
					activity.showRotateAd();
				}
			}
		}

		/**
		 * A failed request also undoes the page step, so the page index goes back to the page that
		 * was shown before the blank slots.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			try {
				if (page == 1) {
					currentPage--;
				} else if (page == -1) {
					currentPage++;
				} else if (page == 0) {
					currentPage = 0;
				}

				Logger.log(logTag, "error:" + error.getMessage());

				setLoading(false);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

	}
}
