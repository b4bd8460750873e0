/*
 * Hosts the app's main screen: it puts a DashboardFragment into frame_container, handles an
 * options menu for rating, sharing, more apps, local HTML pages, cache clearing and notification
 * preference, and swaps in ImageDetailsFragment when asked. onCreate starts the StartApp SDK,
 * removes a DashboardFragment already registered under "DashBoardFragmant", and replaces the
 * container with a fresh one. switchFragment and onBackPressed share fragmentManager and
 * currentFragmentTag to hide the visible fragment, push new ones on the back stack and make ad
 * calls along the way. A single dialog field holds the menu dialog that is open, and dismissDialog
 * clears it before another is built.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.dashboard.DashboardFragment;
import com.valratro.fivexdesigns.dashboard.ImageDetailsFragment;
import com.valratro.fivexdesigns.database.PixelWallDbHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.Date;

public class DashboardActivity extends BaseAdActivity {

	private String tag = "DashboardActivity";
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	/**
	 * Tag of the fragment last added to the container, used by switchFragment to find and hide it.
	 * It changes only when a fragment is newly added, not when an added one is shown again.
	 */
	private String currentFragmentTag;
	/**
	 * Assigned only in onCreate; switchFragment uses a local variable of the same name instead.
	 */
	private Fragment currentFragment;

	ImageLoader imageLoader;
	/**
	 * The menu dialog currently open, or null once dismissDialog has run.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Starts the ad SDK with its splash screen turned off; a failure is reported and the
			// rest of onCreate still runs.
			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
			StartAppAd.disableSplash();
		} catch (Exception e) {
			Logger.report(getHostActivity(), "StartAppSDK DashboardActivity Init", e);
		}

		setContentView(R.layout.activity_dashboard);

		initImageLoader();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.title_dashboard);
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.action_bar_header));
		}
		try {
			fragmentManager = getSupportFragmentManager(); // Get fragment
															// manager.
			// pop other DashBoard Fragment
			try {
				DashboardFragment dashboardFragment = (DashboardFragment) fragmentManager
						.findFragmentByTag("DashBoardFragmant");
				if (dashboardFragment != null) {
					Logger.debug(tag, "onCreate DashBoardFragmant");
					fragmentTransaction = fragmentManager.beginTransaction();// Begin
																				// fragment
																				// transaction.

					fragmentTransaction.remove(dashboardFragment);
					fragmentTransaction.commit();
					fragmentManager.popBackStack();
				}

			} catch (Exception e) {
				Logger.report(getHostActivity(),
						"DashBoardFragmant popBackStack", e);
			}
			// add this Fragment

			currentFragment = new DashboardFragment();
			currentFragmentTag = "DashBoardFragmant";
			// The dashboard is placed with replace and without a back-stack entry. A back-stack
			// count of zero therefore means the dashboard is showing, which onBackPressed relies
			// on.
			fragmentManager
					.beginTransaction()
					.replace(R.id.frame_container, currentFragment,
							"DashBoardFragmant").commit();
		} catch (Exception e) {
			Logger.error(e);
		}
		if (AppUtils.isNetworkAvailable(getHostActivity())) {
			loadBannerAd();
			processAdOnStart();
		}
	}

	private void initImageLoader() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			Logger.error(e);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu id runs its own action inside a try block that logs failures. Ids not listed
		// go to the superclass, whose return value is passed back.
		boolean isHandle = true;
		int id = item.getItemId();
		if (id == R.id.tvSettingRateus) {
			try {
				if (!AppUtils.isNetworkAvailable(getHostActivity())) {
					dialogHelper.showSettingsDialog(getHostActivity(),
							getString(R.string.connection_title),
							getString(R.string.connection_not_available),
							false);
				} else {
					AnalyticsTracker.trackEvent(
							getHostActivity(),
							"Google Play Store",
							"Dashboard",
							getString(R.string.btn_rate_us));
					// Stores -1 under "rateus_count" before opening the rating flow; the
					// action_rate_us branch below does the same.
					AppUtils.putInt(getHostActivity(), "rateus_count", -1);
					AdConfig.rateApp(getHostActivity());
				}
			} catch (Exception e) {
				Logger.error(e);
			}

		} else if (id == R.id.action_rate_us) {
			try {
				if (!AppUtils.isNetworkAvailable(getHostActivity())) {
					dialogHelper.showSettingsDialog(getHostActivity(),
							getString(R.string.connection_title),
							getString(R.string.connection_not_available),
							false);
				} else {
					AnalyticsTracker.trackEvent(
							getHostActivity(),
							"Google Play Store",
							"Dashboard",
							getString(R.string.btn_rate_us));
					AppUtils.putInt(getHostActivity(), "rateus_count", -1);
					AdConfig.rateApp(getHostActivity());
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		} else if (id == R.id.more_from_us) {
			try {
				if (!AppUtils.isNetworkAvailable(getHostActivity())) {
					dialogHelper.showSettingsDialog(getHostActivity(),
							getString(R.string.connection_title),
							getString(R.string.connection_not_available),
							false);
				} else {
					AnalyticsTracker.trackEvent(
							getHostActivity(),
							"Google Play Store",
							"Dashboard",
							getString(R.string.btn_more_apps));
					AdConfig.showMoreApps(getHostActivity());
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		} else if (id == R.id.tell_a_friend_btn) {
			try {
				if (!AppUtils.isNetworkAvailable(getHostActivity())) {
					dialogHelper.showSettingsDialog(getHostActivity(),
							getString(R.string.connection_title),
							getString(R.string.connection_not_available),
							false);
				} else {
					AnalyticsTracker.trackEvent(
							getHostActivity(),
							"Google Play Store",
							"Dashboard",
							getString(R.string.btn_tell_a_friend));

					AdConfig.shareApp(getHostActivity());
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		} else if (id == R.id.action_disclaimer) {
			try {
				AnalyticsTracker.trackEvent(getHostActivity(),
						"Google Play Store", "Dashboard",
						getString(R.string.btn_disclaimer));
				showWebDialog(getHostActivity(),
						"file:///android_asset/disclaimer.html");
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		else if (id == R.id.action_dmca) {
			try {
				AnalyticsTracker.trackEvent(getHostActivity(),
						"Google Play Store", "Dashboard",
						getString(R.string.btn_dmca));
				showWebDialog(getHostActivity(),
						"file:///android_asset/DMCA.html");
			} catch (Exception e) {
				Logger.error(e);
			}
		} else if (id == R.id.tvClearCache) {
			try {
				AnalyticsTracker.trackEvent(getHostActivity(),
						"Google Play Store", "Dashboard",
						getString(R.string.setting_clear_cache));
				clearCache();
			} catch (Exception e) {
				Logger.error(e);
			}
		} else if (id == R.id.tvSettingNotification) {
			try {
				AnalyticsTracker.trackEvent(getHostActivity(),
						"Google Play Store", "Dashboard",
						getString(R.string.send_notification));

				showNotificationFrequencyDialog();
			} catch (Exception e) {
				Logger.error(e);
			}
		} else
			isHandle = super.onOptionsItemSelected(item);

		return isHandle;
	}

	/**
	 * Dismisses the dialog if it is showing, cancels it and clears the field, so the next dialog
	 * never sits on top of an old one.
	 */
	private void dismissDialog() {
		try {
			if (dialog != null) {
				if (dialog.isShowing())
					dialog.dismiss();
				dialog.cancel();
				dialog = null;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Maps the "send_push" preference to a two-row choice: true selects row 1 and false row 0, and
	 * an unset value counts as true. Tapping a row writes the preference back, applies it through
	 * updateNotificationSetting and closes the dialog.
	 */
	private void showNotificationFrequencyDialog() {
		try {
			dismissDialog();
			int selectedIndex = 0;
			if (AppUtils.getBoolean(getHostActivity(), "send_push", true)) {
				selectedIndex = 1;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AppUtils.getDialogContext(getHostActivity()));
			builder.setTitle(R.string.freq);
			builder.setCancelable(true);
			builder.setSingleChoiceItems(R.array.freq_notification,
					selectedIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int selectedIndex) {
							// This selectedIndex is the tapped row, which shadows the local
							// preselection variable.
							if (selectedIndex == 0) {
								AppUtils.putBoolean(getHostActivity(),
										"send_push", false);

							} else {
								AppUtils.putBoolean(getHostActivity(),
										"send_push", true);

							}
							AppUtils.updateNotificationSetting(true, getHostActivity());
							dismissDialog();
						}
					});
			dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Clears the database through clearAll, stops the image loader's pending work, empties its
	 * disk and memory caches and records today's date as "dd-MM-yyyy" under "last_user_update".
	 * The confirmation toast appears even if the loader was null.
	 */
	public void clearCache() {
		try {
			PixelWallDbHelper pixelWallDbHelper = new PixelWallDbHelper(
					getHostActivity());
			pixelWallDbHelper.clearAll();
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (imageLoader != null) {
				imageLoader.stop();
				imageLoader.clearDiskCache();
				imageLoader.clearMemoryCache();
				AppUtils.putString(getApplicationContext(), "last_user_update",
						AppUtils.formatDate((new Date()).getTime(), "dd-MM-yyyy"));
			}
			dialogHelper.showToast(getHostActivity(),
					getString(R.string.cache_cleared));
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Loads the given URL, here a bundled asset page, into a WebView inside a non-cancelable
	 * dialog, so only the OK button closes it. If inflation yields no view, the passed activity is
	 * finished instead.
	 */
	public void showWebDialog(Activity activity, String url) {
		try {
			dismissDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AppUtils.getDialogContext(getHostActivity()));
			builder.setCancelable(false);
			// Get the layout inflater
			LayoutInflater layoutInflater = getHostActivity()
					.getLayoutInflater();

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			View dialogView = layoutInflater.inflate(
					R.layout.dialog_licenses, null);
			builder.setView(dialogView);
			if (dialogView != null) {
				WebView webView = (WebView) dialogView
						.findViewById(R.id.webView);
				webView.loadUrl(url);
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (dialog != null)
									try {
										dialog.dismiss();
									} catch (Exception e) {
										Logger.error(e);
									}
							}
						});
				dialog = builder.create();
				dialog.show();
				// Button colors can only be set after show(), because the dialog creates its
				// buttons when it is shown.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
						getResources().getColor(R.color.bg_theme_system));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
						getResources().getColor(R.color.txt_light_gray));

			} else {

				activity.finish();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}


	/**
	 * Opens a transaction with slide animations. If the top back-stack entry is
	 * "ImageDetailsFragmant", that fragment is removed and popped first; if the top entry's name
	 * matches fragmentTAG (ignoring case), the method returns without committing. It then hides
	 * the fragment under currentFragmentTag, shows or adds the new fragment, records it on the
	 * back stack under fragmentTAG and commits. A null fragment commits nothing.
	 */
	public void switchFragment(Fragment fragment, String fragmentTAG) {
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_out_right,
				R.anim.slide_in_left, R.anim.slide_in_left_rev,
				R.anim.slide_out_right_rev);
		if (fragmentManager.getBackStackEntryCount() >= 1) {
			String tag = fragmentManager.getBackStackEntryAt(
					fragmentManager.getBackStackEntryCount() - 1).getName();
			// Example: with details already on top, a second showImageDetails pops the old details
			// fragment before adding the new one, so detail screens never pile up on the stack.
			if (tag.equals("ImageDetailsFragmant")) {
				try {
					ImageDetailsFragment imageDetailsFragment = (ImageDetailsFragment) fragmentManager
							.findFragmentByTag("ImageDetailsFragmant");

					if (imageDetailsFragment != null) {
						Logger.debug(this.tag,
								"switchFragment ImageDetailsFragmant");
						FragmentTransaction removeTransaction = fragmentManager
								.beginTransaction();

						removeTransaction.remove(imageDetailsFragment);
						removeTransaction.commit();
						fragmentManager.popBackStack();
					}

				} catch (Exception e) {
					Logger.report(getHostActivity(),
							"ImageDetailsFragmant popBackStack", e);
				}
			}

			else if (tag.equalsIgnoreCase(fragmentTAG))
				return;
		}
		Fragment currentFragment = fragmentManager
				.findFragmentByTag(currentFragmentTag);
		if (currentFragment != null)
			fragmentTransaction.hide(currentFragment);

		if (fragment != null) {
			if (fragment.isAdded()) {
				fragmentTransaction.show(fragment);
			} else {
				fragmentTransaction.add(R.id.frame_container, fragment,
						fragmentTAG);
				currentFragmentTag = fragmentTAG;
			}
			// The back-stack entry name is the fragment tag, which both this method and
			// onBackPressed read back through getName().
			fragmentTransaction.addToBackStack(fragmentTAG);
			fragmentTransaction.commit();
		}

	}

	/**
	 * Passes start, total and category as string arguments; "" + turns a null number into the text
	 * "null". After switching fragments, it starts the ad flow with EXTERNAL_PAGE, whose result
	 * comes back through onActivityResult and calls processAd.
	 */
	public void showImageDetails(String imageStartNumber,String imageTotalNumber,String category) {
		try {
			ImageDetailsFragment imageDetailsFragment = new ImageDetailsFragment();
			Bundle args = new Bundle();
			args.putString("start", "" + imageStartNumber);
			args.putString("total", "" + imageTotalNumber);
			args.putString("Category",category);
			imageDetailsFragment.setArguments(args);
			switchFragment(imageDetailsFragment,
					"ImageDetailsFragmant");
			startActivityWithAd(getHostActivity(),
				null, AdConfig.EXTERNAL_PAGE);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
		dialogHelper.dismissDialog();
		}catch (Exception e){
			Logger.error(e);
		}
		// Routes each request code into the ad flow. For 222, any pending retry is removed first,
		// so only one retryRunnable is ever queued, to run 1000 ms later.
		if (requestCode == AdConfig.EXTERNAL_PAGE) {
			processAd();
		} else if (requestCode == RequestCodes.START_AD) {
			processAdOnStart();
		} else if (requestCode == 222) {
			handler.removeCallbacks(retryRunnable);
			handler.postDelayed(retryRunnable, 1000);
		}
	}

	/**
	 * Removes its own pending copies and reloads banner and start-up ads only when a network is
	 * available.
	 */
	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(retryRunnable);
			if (AppUtils.isNetworkAvailable(getHostActivity())) {
				loadBannerAd();
				processAdOnStart();
			}
		}
	};
	@Override
	public void onDestroy() {
		// Removes a queued retry so it cannot run after the activity is destroyed.
		handler.removeCallbacks(retryRunnable);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// With an empty back stack the dashboard is on screen, so back sets a cancelled result and
		// leaves the activity.
		if (fragmentManager.getBackStackEntryCount() == 0) {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		} else {
			// The default handling pops one entry, then an ad is processed. If the stack is now
			// empty the dashboard is visible again and reloads its images; otherwise the newly
			// visible tag is only logged.
			super.onBackPressed();
			processAd();
			if (fragmentManager.getBackStackEntryCount() == 0) {
				DashboardFragment dashboardFragment = null;
				try {
					dashboardFragment = (DashboardFragment) fragmentManager
							.findFragmentByTag("DashBoardFragmant");
					if (dashboardFragment != null) {
						dashboardFragment.loadImagesFromApp(getHostActivity());
					}
				} catch (Exception e) {
					Logger.error(e);
				}
			} else {
				try {
					String tag = fragmentManager.getBackStackEntryAt(
							fragmentManager.getBackStackEntryCount() - 1)
							.getName();
					Logger.debug(this.tag, "Fragment visible:" + tag);
					if (tag.equals("ImageDetailsFragmant")) {
						ImageDetailsFragment imageDetailsFragment = (ImageDetailsFragment) fragmentManager
								.findFragmentByTag("ImageDetailsFragmant");
						if (imageDetailsFragment != null) {
							Logger.debug(this.tag,
									"ImageDetailsFragmant");
						}

					}
				} catch (Exception e) {
					Logger.error(e);
				}
			}

		}

	}

}
