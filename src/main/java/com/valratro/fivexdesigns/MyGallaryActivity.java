/*
 * Full-screen screen that shows the images this app has saved, in a grid, with a rate button and
 * ads supplied by BaseAdActivity. loadSavedImages refills imagePaths from AppUtils.getSavedImages,
 * but only when storage permission is held, and passes the list to GalleryAdapter. A tap opens
 * ShareActivity with request code 666. A long press asks to confirm deletion; after a successful
 * delete the gallery is rescanned and the grid reloaded. onActivityResult routes on request code:
 * it finishes after a successful share, reprocesses ads after an external page, and schedules a
 * delayed ad refresh for 222.
 */
package com.valratro.fivexdesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.adapters.GalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.fivexdesigns.dialogs.DialogHelper;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;

import java.io.File;
import java.util.ArrayList;

public class MyGallaryActivity extends BaseAdActivity {

    private String tag = MyGallaryActivity.this.getClass().getSimpleName();
    /**
     * Created on the first call to showProgress(true) and reused for every later show and dismiss.
     */
    private com.android.progressview.ProgressView progressView;
    private GridView gridView;
    private GalleryAdapter adapter;
    /**
     * Supplies toasts, and its own dialog is dismissed whenever an activity result arrives.
     */
    private DialogHelper helper = new DialogHelper();
    /**
     * The delete confirmation that is currently open, if any; dismissDialogSafely clears it before
     * a new one is built and again in onDestroy.
     */
    private AlertDialog dialog;
    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure here is reported, but the screen is still built without full-screen mode.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Logger.report(getHostActivity(), "MyGallaryActivity Init", e);
        }
        setContentView(R.layout.activity_gallery);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Records a screen view under the name "Downloads".
        AnalyticsTracker.trackScreen(getHostActivity(), "Downloads");

        // initImageLoader must run before initViews, because the adapter is built with
        // imageLoader; in the reverse order it would receive null.
        initImageLoader();
        initViews();

        // Ads are requested on creation only when a network is available; refreshRunnable repeats
        // the same check later.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            processAd();
            processAdOnStart();
        }

        Toast.makeText(MyGallaryActivity.this.getHostActivity(), R.string.image_delete_hint, Toast.LENGTH_LONG).show();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.trace(e);
        }
    }

    private void initViews() {
        //Rate button
        ImageView imgRate = (ImageView) findViewById(R.id.img_rate);
        imgRate.setOnClickListener(rateListener);

        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new GalleryAdapter(getHostActivity(), imageLoader);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        // Long press is wired separately from tap, so deletion never goes through ShareActivity.
        gridView.setOnItemLongClickListener(longClickListener);

        loadSavedImages();
    }

    //The rate listener
    View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // With no connection it shows a toast and returns before tracking the event or
                // opening the store.
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    helper.showToast(getHostActivity(), getString(R.string.connection_not_available));
                    return;
                }
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                AdConfig.rateApp(getHostActivity());
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    };

    //Long click listener
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                final String path = adapter.getPath(position);
                // A null or empty path from the adapter is ignored, and no dialog appears.
                if (path != null && path.length() != 0) {
                    showDeleteDialog(path);
                }
            } catch (Exception e) {
                Logger.trace(e);
            }
            // Returning true consumes the long press, so the item click listener does not also
            // fire for the same touch.
            return true;
        }
    };

    //Item click listener
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                final String path = adapter.getPath(position);
                if (path != null && path.length() != 0) {
                    // The path is passed as image_uri with from_main false; request code 666 lets
                    // onActivityResult finish this screen when ShareActivity returns RESULT_OK.
                    Intent intUp = new Intent(getHostActivity(), ShareActivity.class);
                    intUp.putExtra("image_uri", path);
                    intUp.putExtra("from_main", false);
                    startActivityWithAd(getHostActivity(), intUp, 666);
                }
            } catch (Exception e) {
                Logger.trace(e);
            }
        }
    };

    private void dismissDialogSafely() {
        try {
            // Dismisses the dialog if it is showing, cancels it, and drops the reference, so a
            // second call does nothing.
            if (MyGallaryActivity.this.dialog != null) {
                if (MyGallaryActivity.this.dialog.isShowing()) {
                    MyGallaryActivity.this.dialog.dismiss();
                }
                MyGallaryActivity.this.dialog.cancel();
                MyGallaryActivity.this.dialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void showDeleteDialog(final String path) {
        try {
            // Closes any earlier confirmation so that at most one delete dialog exists at a time.
            dismissDialogSafely();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getHostActivity()));
            builder.setTitle(getResources().getString(R.string.image_delete_title));
            builder.setMessage(getResources().getString(R.string.image_delete_msg));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.btn_del),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // Tracking, the rescan and the reload happen only if AppUtils
                                // reports that the delete succeeded; otherwise the dialog simply
                                // closes and the grid is unchanged.
                                if (AppUtils.deleteImage(getHostActivity(), path)) {
                                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Image Views", "Delete");

                                    File file = new File(path);
                                    AppUtils.refreshGallery(MyGallaryActivity.this.getHostActivity(), file);
                                    // Reloading rebuilds the whole path list, so the deleted image
                                    // drops out of the grid.
                                    loadSavedImages();
                                }
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
            // Button colours are set after show(), because getButton can return null before the
            // dialog has been shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.trace(e);
        }
    }

    /**
     * One list reused for every load: it is cleared, refilled and handed to the adapter each time.
     */
    ArrayList<String> imagePaths = new ArrayList<>();

    public void loadSavedImages() {
        // The progress view is shown first, and the reload is posted to handler so it runs as a
        // later message rather than inside this call.
        showProgress(true);
        handler.post(new Runnable() {
            @Override
            public void run() {

                MyGallaryActivity.this.imagePaths.clear();
                // Without storage permission the list stays empty, and the adapter is given an
                // empty grid.
                if (hasStoragePermissions()) {
                    MyGallaryActivity.this.imagePaths.addAll(AppUtils.getSavedImages());
                }

                //Stop the progress
                showProgress(false);

                adapter.setItems(MyGallaryActivity.this.imagePaths);
            }
        });
    }

    private void showProgress(boolean show) {
        try {
            if (show) {
                // The colour is set again on every show, even when the view is reused.
                try {
                    if (progressView == null) {
                        progressView = new com.android.progressview.ProgressView(getHostActivity());
                    }
                    progressView.setColor(R.color.loader);
                    progressView.show();
                } catch (Exception e) {
                    Logger.report(getHostActivity(), tag, e);
                }
            } else {
                try {
                    // Hiding before the first show does nothing, because no view exists yet.
                    if (progressView != null) {
                        progressView.dismiss();
                    }
                } catch (Exception e) {
                    Logger.report(getHostActivity(), tag, e);
                }
            }
        } catch (Exception e) {
            Logger.report(getHostActivity(), tag, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any returning result first clears the progress view and the helper's dialog,
            // whatever its request code.
            showProgress(false);
            helper.dismissDialog();
        } catch (Exception e) {
            Logger.error(e);
        }

        if (requestCode == 666) {
            // Only RESULT_OK from the share screen closes this gallery too; a cancel leaves it
            // open.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == AdConfig.EXTERNAL_PAGE) {
            processAd();
        } else if (requestCode == 222) {
            // A pending refresh is removed before the new one is posted 1000 ms later, so several
            // quick results lead to one ad refresh.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 1000);
        }

    }

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Also drops any duplicate copies still queued before it checks the network and
            // reprocesses ads.
            handler.removeCallbacks(refreshRunnable);
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                processAd();
                processAdOnStart();
            }
        }
    };

    @Override
    public void onDestroy() {
        // The pending refresh and the delete dialog are cleared before super.onDestroy, so neither
        // outlives the activity.
        handler.removeCallbacks(refreshRunnable);
        dismissDialogSafely();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Tells the calling screen that the user left by pressing back.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
