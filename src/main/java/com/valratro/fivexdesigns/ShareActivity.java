/*
 * Shows a preview of an image whose filesystem path arrives in the "image_uri" extra and lets the
 * user send it through ACTION_SEND, either to one chosen installed app or through the system
 * chooser. onCreate reads the extras, then wires the views and loads the preview through the
 * shared ImageLoader singleton; the progress view is shown while loading and during a share. Every
 * share starts for result with RequestCodes.SHARE, so onActivityResult is where the progress view
 * is dismissed and ad processing resumes. Ad calls are made only when the network is available,
 * and request code 222 schedules a delayed native-ad retry on the handler.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valratro.fivexdesigns.dialogs.DialogHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;

import java.io.File;

public class ShareActivity extends BaseAdActivity {
    /**
     * Created lazily by showProgress and reused afterwards; the share clicks, the image-loading
     * callbacks and onActivityResult all show or hide this one instance.
     */
    private com.android.progressview.ProgressView progressView;
    private ImageView applyButton;
    private ImageView shareImageView;
    private DialogHelper messageHelper = new DialogHelper();
    /**
     * A plain path, not a URI string: it feeds new File(...) for the preview and is turned into a
     * file URI when sharing.
     */
    private String imagePath;
    /**
     * Stays false unless the launching intent carries "from_main".
     */
    private boolean fromMain = false;
    private String logTag = getClass().getSimpleName();

    ImageLoader imageLoader;


    // initialization

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The fullscreen flag is set before setContentView; if it fails, the failure is only
            // reported and the screen is still built.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            Logger.report(getHostActivity(), "ShareActivity Init", ex);
        }
        setContentView(R.layout.activity_share);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();


        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("from_main")) {
                fromMain = getIntent().getExtras().getBoolean("from_main", false);
            }
        }

        // Without "image_uri" the activity finishes right after inflating the layout, so no
        // listeners, image loading or ad calls are set up.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("image_uri")) {
                imagePath = getIntent().getExtras().getString("image_uri");
                AnalyticsTracker.trackScreen(getHostActivity(), "Share");
                // Must run before initViews, because initViews ends by calling loadImage, which
                // reads imageLoader.
                initImageLoader();
                initViews();
                // Ads are requested only when online at creation time; otherwise none are
                // requested here, and the later 222 result path can retry the native ad.
                if (AppUtils.isNetworkAvailable(getHostActivity())) {
                    processAdOnStart();
                    loadNativeAd();
                }
            } else
                finish();

        } else {
            finish();
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private void initViews() {
        shareImageView = (ImageView) findViewById(R.id.shareImageView);
        ImageView rateImageView = (ImageView) findViewById(R.id.img_rate);
        rateImageView.setOnClickListener(rateClickListener);
        applyButton = (ImageView) findViewById(R.id.img_applay);
        applyButton.setOnClickListener(applyClickListener);


        // Each dedicated share row follows the same order: an offline check that shows a settings
        // dialog and returns, then a check that the target package is installed, else a toast.
        LinearLayout layFacebook = (LinearLayout) findViewById(R.id.lay_share_facebook);
        layFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        messageHelper.showSettingsDialog(getHostActivity(),
                                getString(R.string.connection_title),
                                getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
                if (AppUtils.isPackageInstalled(getHostActivity(), "com.facebook.katana")) {
                    try {
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Share", "Facebook");
                        // Progress is shown before the share intent starts and is hidden in
                        // onActivityResult when the share returns.
                        showProgress(true);
                        shareToApp(getHostActivity(), imagePath,
                                "com.facebook.katana");
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                } else {
                    messageHelper.showToast(getHostActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        LinearLayout layWhatsApp = (LinearLayout) findViewById(R.id.lay_share_whatup);
        layWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        messageHelper.showSettingsDialog(getHostActivity(),
                                getString(R.string.connection_title),
                                getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
                if (AppUtils.isPackageInstalled(getHostActivity(), "com.whatsapp")) {
                    try {
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Share", "Whatsup");
                        showProgress(true);
                        shareToApp(getHostActivity(), imagePath,
                                "com.whatsapp");
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                } else {
                    messageHelper.showToast(getHostActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        LinearLayout layInstagram = (LinearLayout) findViewById(R.id.lay_share_instagram);
        layInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        messageHelper.showSettingsDialog(getHostActivity(),
                                getString(R.string.connection_title),
                                getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
                if (AppUtils.isPackageInstalled(getHostActivity(), "com.instagram.android")) {
                    try {
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Share", "Instagram");
                        showProgress(true);
                        shareToApp(getHostActivity(), imagePath,
                                "com.instagram.android");
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                } else {
                    messageHelper.showToast(getHostActivity(), getString(R.string.msg_install_application_first));
                }
            }
        });

        // Unlike the other rows, this one skips the installed-package check because the chooser
        // lists every app that can take the image.
        LinearLayout layOther = (LinearLayout) findViewById(R.id.lay_share_other);
        layOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                        messageHelper.showSettingsDialog(getHostActivity(),
                                getString(R.string.connection_title),
                                getString(R.string.connection_not_available), false);
                        return;
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // The analytics call is wrapped on its own so a tracking failure never stops the
                // chooser from opening.
                try {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Share", "All Share apps");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
                showProgress(true);
                shareImageChooser(getHostActivity(), imagePath);
            }
        });


        //loading image
        try {
            // The preview is loaded only when the file exists; the loader gets a file URI built
            // from the absolute path.
            File file = new File(imagePath);
            if (file.exists()) {
                loadImage("file:///" + file.getAbsolutePath());
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Passing true creates the view on first use and shows it; passing false only dismisses, so
     * calling it before any show does nothing.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressView == null)
                    progressView = new com.android.progressview.ProgressView(getHostActivity());
                progressView.setColor(R.color.loader);
                progressView.show();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private void loadImage(String imagePath) {
        Logger.debug(logTag, "file_path:" + imagePath);
        // Evicting both memory and disk cache entries for this URI forces a fresh decode, so a
        // file rewritten at the same path does not show a stale cached bitmap.
        MemoryCacheUtils.removeFromCache(imagePath, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(imagePath, imageLoader.getDiskCache());
        // No target view is passed, so the bitmap is delivered only through onLoadingComplete and
        // placed by showBitmap.
        imageLoader.loadImage(imagePath, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingStarted");
                // Every terminal callback (failed, complete, cancelled) hides the progress shown
                // here.
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(logTag, "Image Loaded");
                showProgress(false);
                showBitmap(loadedImage);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    private void showBitmap(Bitmap loadedImage) {
        // A null bitmap leaves the view's current content unchanged.
        if (loadedImage != null) {
            shareImageView.setImageBitmap(loadedImage);
        }
    }

    /**
     * Offline, this shows a toast rather than the settings dialog used by the share rows.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    messageHelper.showToast(getHostActivity(), getString(R.string.connection_not_available));
                    return;
                } else {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                    AdConfig.rateApp(getHostActivity());
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

        }
    };


    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns RESULT_OK with no data intent to the caller.
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Progress and any open dialog are cleared for every request code before branching, since
        // each share and external page returns here.
        try {
            showProgress(false);
            messageHelper.dismissDialog();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        // EXTERNAL_PAGE results run processAd, SHARE results run processAdOnStart, and 222
        // schedules the native-ad retry.
        if (requestCode == AdConfig.EXTERNAL_PAGE) {
            processAd();
        } else if (requestCode == RequestCodes.SHARE) {
            processAdOnStart();
        } else if (requestCode == 222) {
            // Removing any pending copy first keeps at most one retry queued, run 1000 ms later.
            handler.removeCallbacks(connectionRetryRunnable);
            handler.postDelayed(connectionRetryRunnable, 1000L);
        }
    }

    Runnable connectionRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy of itself; if still offline, nothing is rescheduled,
            // so the retry runs once per 222 result.
            handler.removeCallbacks(connectionRetryRunnable);
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                loadNativeAd();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Drops a pending retry so loadNativeAd is not called on a destroyed activity.
        handler.removeCallbacks(connectionRetryRunnable);
        super.onDestroy();
    }

    /**
     * The chooser is started for result with RequestCodes.SHARE, so its return hides progress and
     * triggers processAdOnStart in onActivityResult.
     */
    public void shareImageChooser(Activity context, String filePath) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            intent.putExtra(Intent.EXTRA_TEXT,
                    AdConfig.getShareText(context, "" + context.getString(R.string.default_share_text)));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            intent.setType("image/*");
            // Read permission is granted on the streamed URI so the receiving app can open it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent, "Share image by..."), RequestCodes.SHARE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Like shareImageChooser, but builds the URI with Uri.fromFile and passes the package name to
     * AppUtils.setTargetPackage before wrapping the intent in a chooser.
     */
    public void shareToApp(Activity context, String filePath, String packageName) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            intent.putExtra(Intent.EXTRA_TEXT,
                    AdConfig.getShareText(context, context.getString(R.string.default_share_text)));
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AppUtils.setTargetPackage(context, intent, packageName);
            // Uses the same request code as the generic chooser, so onActivityResult handles both
            // kinds of share alike.
            startActivityForResult(Intent.createChooser(intent, "Share image by..."), RequestCodes.SHARE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }
}
