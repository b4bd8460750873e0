/*
 * Runs the app's home screen, which sets up ad and analytics SDKs, routes seven menu buttons
 * through one click listener, lists other apps in a horizontal list, and refreshes app
 * configuration from a server. Half a second after creation, startupRunnable runs: when online it
 * may initialize ads and then starts RefreshTokenTask, whose result decides whether to re-parse
 * the cached server response stored under "last_responce_data" or post a new request through
 * fetchAppData and AppDataCallback. parseResponseAppData copies server flags and ad ids into
 * preferences, fills the more-apps list and may show an update dialog. The preference
 * "rateus_count" is shared by onResume, rateCheckRunnable, the rate dialog and the rate button,
 * with -1 meaning never prompt again. Camera and gallery results land in photoFile, which survives
 * activity recreation and is handed to the editor screen.
 */
package com.valratro.fivexdesigns;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.adapters.MoreAppsAdapter;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.api.ApiUrlBuilder;
import com.valratro.fivexdesigns.database.PixelWallDbHelper;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.CrashHandler;
import com.valratro.fivexdesigns.utils.ExitHelper;
import com.valratro.fivexdesigns.utils.FileUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Home screen: menu buttons, the more-apps list, the rate dialog and the app data refresh.
 */
public class SplashActivity extends BaseAdActivity {

    /**
     * Tag for every Logger and Log call in this class, including those made from the inner
     * callback and task classes.
     */
    private String logTag = "SplashActivity";

    /**
     * Client of the latest app-data request; fetchAppData cancels whatever is still pending on it
     * before replacing it with a new client.
     */
    private AsyncHttpClient appDataRequest;

    /**
     * Rate prompt while it exists, otherwise null; dismissRateDialog closes it and resets this to
     * null.
     */
    private AlertDialog rateDialog;
    /**
     * Image loader singleton shared with the more-apps adapter; it stays null if getInstance
     * throws inside initImageLoader.
     */
    ImageLoader imageLoader;
    /**
     * Spinner built lazily by showProgress(true) and set back to null when showProgress(false)
     * dismisses it, so each later show builds a new one.
     */
    private ProgressDialog progressDialog;

    private MoreAppsAdapter moreAppsAdapter;

    /**
     * Menu buttons kept as fields because clickListener routes each click by comparing the clicked
     * view against them by identity.
     */
    private TextView cameraButton;
    private TextView galleryButton;
    private TextView myWorkButton;
    private TextView myIdeasButton;
    private TextView rateButton;
    private TextView shareButton;
    private TextView feedbackButton;
    /**
     * Stays hidden until parseResponseAppData finds at least one app to list.
     */
    private ImageView moreAppsIcon;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, restore the file the camera was told to write into, so the camera
        // result for request 191 can still find it.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photo_file");
        }

        try {
            // Fullscreen is requested before setContentView, ahead of the layout being inflated.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // StartApp setup sits in its own try block so that a failure is only reported and the
            // rest of onCreate still runs.
            StartAppSDK.init(getHostActivity(), "STARTAPP_DEVELOPER_ID", "STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();

        } catch (Exception e) {
            Logger.report(getHostActivity(), "StartAppSDK SplashActivity Init", e);
        }

        setContentView(R.layout.activity_splash);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Saves a string such as " (1080 X 1920 Dpi-480)" under "screen_information"; a failure
        // here is logged and does not stop startup.
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String screen_info = " (" + metrics.widthPixels + " X " + metrics.heightPixels + " Dpi-" + metrics.densityDpi + ")";
            AppUtils.putString(getHostActivity(), "screen_information", screen_info);
        } catch (Exception e) {
            Logger.logException(e);
        }

        // Installs CrashHandler as the default handler for uncaught exceptions on every thread
        // that has none of its own, replacing any earlier default on each creation.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getHostActivity()));

        AnalyticsTracker.init(getHostActivity());

        // Records whether the launch intent carried the "notify_open" extra before any other
        // startup work reads it.
        checkNotificationExtra();

        // The "nine_apps" flag is set before tracking, so the install-source events are sent on
        // the first launch only; the two checks are independent, so both events can be sent
        // together.
        if (!AppUtils.getBoolean(getHostActivity(), "nine_apps", false)) {
            AppUtils.putBoolean(getHostActivity(), "nine_apps", true);

            if (isIndiAppInstalled())
                AnalyticsTracker.trackInstallSource(getHostActivity(), "9 Apps");

            if (isPlayStoreInstalled())
                AnalyticsTracker.trackInstallSource(getHostActivity(), "Play Store");
        }

        // Runs the weekly cache purge before the image loader singleton is fetched for the
        // adapter.
        clearOldCache();

        initImageLoader();

        cameraButton = (TextView) findViewById(R.id.img_camera);
        galleryButton = (TextView) findViewById(R.id.img_gallery);
        myWorkButton = (TextView) findViewById(R.id.img_my_work);
        myIdeasButton = (TextView) findViewById(R.id.img_my_ideas);
        rateButton = (TextView) findViewById(R.id.img_rate);
        shareButton = (TextView) findViewById(R.id.img_share);
        feedbackButton = (TextView) findViewById(R.id.img_feedback);

        // All seven buttons share clickListener, which first closes pending dialogs and delayed
        // work, then dispatches.
        cameraButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        myWorkButton.setOnClickListener(clickListener);
        myIdeasButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        feedbackButton.setOnClickListener(clickListener);

        moreAppsIcon = (ImageView) findViewById(R.id.img_more_apps);
        // Hidden here and shown again only by parseResponseAppData.
        moreAppsIcon.setVisibility(View.GONE);

        RecyclerView moreAppsRecyclerView = (RecyclerView) findViewById(R.id.list_more_apps);
        moreAppsRecyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        moreAppsAdapter = new MoreAppsAdapter(getHostActivity(), imageLoader);
        moreAppsRecyclerView.setAdapter(moreAppsAdapter);
        // The clicked view's tag carries the MoreAppData entry; offline clicks show the settings
        // dialog and stop, an installed package is opened directly, and otherwise its store page
        // opens.
        moreAppsAdapter.setOnItemClickListener(new MoreAppsAdapter.MoreAppsClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    MoreAppData moreAppData = (MoreAppData) tag;
                    if (moreAppData != null) {
                        if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                            dialogHelper.showSettingsDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                            return;
                        }

                        try {
                            AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Splash", moreAppData.package_name);

                            if (!AppUtils.isPackageInstalled(getHostActivity(), moreAppData.package_name)) {
                                AdConfig.openStorePage(getHostActivity(), moreAppData.package_name);
                            } else {
                                AdConfig.openApp(getHostActivity(), moreAppData.package_name);
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            }
        });

        // Removing before posting keeps a single pending startup pass even if one was already
        // queued.
        handler.removeCallbacks(startupRunnable);
        handler.postDelayed(startupRunnable, 500);
    }

    /**
     * Fetches the image loader singleton; the adapter is built with this field, so a failure
     * leaves it holding null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Without storage permission this only asks for it; onRequestPermissionsResult calls back into
     * this method with the same request code after the user answers.
     */
    public void openCamera() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_CAMERA);
        } else {
            try {
                startCameraCapture();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Same permission gate as openCamera, but ends in the image picker.
     */
    public void openGallery() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_GALLERY);
        } else {
            try {
                startImagePicker();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Opens the saved-work gallery through startActivityWithAd with request code MY_GALLERY, which
     * onActivityResult uses to preload an interstitial.
     */
    public void openMyWork() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_MY_WORK);
        } else {
            try {
                Intent intent = new Intent(getHostActivity(), MyGallaryActivity.class);
                startActivityWithAd(getHostActivity(), intent, RequestCodes.MY_GALLERY);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Opens the dashboard with request code DASHBOARD, handled like MY_GALLERY in
     * onActivityResult.
     */
    public void openMyIdeas() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_MY_IDEAS);
        } else {
            try {
                Intent intent = new Intent(getHostActivity(), DashboardActivity.class);
                startActivityWithAd(getHostActivity(), intent, RequestCodes.DASHBOARD);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * grantResults is not read: each branch checks hasStoragePermissions again and retries the
     * original action only if access now exists, so a denial does nothing; other request codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCodes.PERMISSION_MY_WORK) {
            if (hasStoragePermissions()) {
                openMyWork();
            }
        } else if (requestCode == RequestCodes.PERMISSION_MY_IDEAS) {
            if (hasStoragePermissions()) {
                openMyIdeas();
            }
        } else if (requestCode == RequestCodes.PERMISSION_GALLERY) {
            if (hasStoragePermissions()) {
                openGallery();
            }
        } else if (requestCode == RequestCodes.PERMISSION_CAMERA) {
            if (hasStoragePermissions()) {
                openCamera();
            }
        }
    }

    /**
     * Every resume adds one to "rateus_count" unless it is -1, then checks three seconds later;
     * for example, the fifth resume stores 5 and rateCheckRunnable then shows the prompt if the
     * device is online.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (AppUtils.getInt(getHostActivity(), "rateus_count", 0) != -1) {
                AppUtils.putInt(getHostActivity(), "rateus_count", AppUtils.getInt(getHostActivity(), "rateus_count", 0) + 1);

                handler.removeCallbacks(rateCheckRunnable);
                handler.postDelayed(rateCheckRunnable, 3000);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Creates the target file first and passes it as EXTRA_OUTPUT; from Android N on, a content
     * URI from FileProvider with authority "<package>.provider" is used, because exposing file
     * URIs to other apps throws there.
     */
    public void startCameraCapture() {
        try {
            // The spinner shown here is dismissed by onActivityResult when the camera returns.
            showProgress(true);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            photoFile = AppUtils.createImageFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger.log(logTag, "SDK >= N 24");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        photoFile));
            } else {
                Logger.log(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
            // Request code 191 routes the result to the camera branch of onActivityResult.
            startActivityForResult(intent, 191);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void startImagePicker() {
        try {
            showProgress(true);

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 292);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Proceeds only if photoFile points at a file that exists on disk; otherwise the user gets a
     * toast saying the picture is missing.
     */
    public void editPhoto() {

        if (photoFile != null && photoFile.exists()) {

            String file_path = "" + photoFile.getAbsolutePath();
            Logger.log(logTag, "file_path::" + file_path);

            openEditor(file_path);

        } else {
            dialogHelper.showToast(getHostActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * Passes the absolute path as the "image_uri" extra to MainActivity with request code 9824,
     * which onActivityResult treats like the dashboard and gallery returns.
     */
    private void openEditor(String file_path) {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.PERMISSION_EDITOR);
        } else {
            try {
                Intent intent = new Intent(getHostActivity(), MainActivity.class);
                intent.putExtra("image_uri", file_path);
                startActivityWithAd(getHostActivity(), intent, 9824);
            } catch (Exception e)
            {
                Logger.logException(e);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result first tears down the spinner and helper dialog opened before the other
        // activity launched.
        try {
            showProgress(false);
            dialogHelper.dismissDialog();
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        // Returning from the gallery, dashboard or editor screens preloads an interstitial, but
        // only when online.
        if (requestCode == RequestCodes.DASHBOARD || requestCode == RequestCodes.MY_GALLERY || requestCode == 9824) {
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                preLoadInterstitialIfDirect();
            }
        } else if (requestCode == 222) {
            // Request 222 reruns the startup pass after one second instead of the usual half
            // second.
            handler.removeCallbacks(startupRunnable);
            handler.postDelayed(startupRunnable, 1000);
        } else if (requestCode == 191) {
            if (resultCode == RESULT_OK) {
                // The camera normally writes into photoFile; if that file is missing but the
                // result carries a URI, the URI is resolved to a path through FileUtils and used
                // instead, and editPhoto toasts if neither works.
                if ((photoFile == null || !photoFile.exists()) && data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    Logger.log(logTag, "fileUri Temp : " + fileUri.getPath());
                    String selectedImagePath = FileUtils.getPath(getHostActivity(), fileUri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        photoFile = new File(selectedImagePath);
                        Logger.log(logTag, "fileUri : " + photoFile.getAbsolutePath());
                    }
                }
                editPhoto();
            }
        } else if (requestCode == 292) {
            if (resultCode == RESULT_OK) {
                // Cleared first so that an unresolvable pick cannot reopen an earlier camera
                // photo; editPhoto then shows the missing-picture toast.
                photoFile = null;
                if (data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    Logger.log(logTag, "tmp_fileUri : " + fileUri.getPath());
                    String selectedImagePath = FileUtils.getPath(getHostActivity(), fileUri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        Logger.log(logTag, "selectedImagePath : " + selectedImagePath);
                        photoFile = new File(selectedImagePath);
                        Logger.log(logTag, "fileUri : " + photoFile.getAbsolutePath());
                    }
                }
                editPhoto();
            }
        }
    }

    /**
     * Resets "rateus_count" to 0 before showing, so a further prompt needs five more resumes;
     * "Rate" stores -1 and opens the rating page, "Remind later" stores 0.
     */
    public void showRateDialog() {

        try {
            dismissRateDialog();

            AppUtils.putInt(getHostActivity(), "rateus_count", 0);

            // Both strings are format templates with the app name inserted as their argument.
            String title = String.format(getString(R.string.rate_us_title), "" + getString(R.string.app_name));
            String message = String.format(getString(R.string.rate_us_desc), "" + getString(R.string.app_name));

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getHostActivity()));
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(R.string.btn_rate_us, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us) + " Dialog");

                        AppUtils.putInt(getHostActivity(), "rateus_count", -1);
                        AdConfig.rateApp(getHostActivity());
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.btn_remind_later, new DialogInterface.OnClickListener() {

                @Override

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        AppUtils.putInt(getHostActivity(), "rateus_count", 0);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            // Dismiss and cancel both reset the count to 0 but leave -1 alone, so the dismissal
            // after "Rate" cannot undo the never-ask-again marker.
            alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (AppUtils.getInt(getHostActivity(), "rateus_count", 0) != -1) {
                        AppUtils.putInt(getHostActivity(), "rateus_count", 0);
                    }
                }
            });

            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (AppUtils.getInt(getHostActivity(), "rateus_count", 0) != -1) {
                        AppUtils.putInt(getHostActivity(), "rateus_count", 0);
                    }
                }
            });

            // Kept in rateDialog so dismissRateDialog can close it from onDestroy or a button
            // click.
            rateDialog = alertDialogBuilder.create();

            rateDialog.show();

            // Button colors are set after show() because AlertDialog creates its button views only
            // once it has been shown.
            rateDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.bg_theme_system));
            rateDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(getResources().getColor(R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Removes both delayed runnables so neither runs against a destroyed activity, then closes
     * every dialog this screen may still hold.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(rateCheckRunnable);
        handler.removeCallbacks(startupRunnable);

        try {
            showProgress(false);
            dialogHelper.dismissDialog();
            dismissRateDialog();
        } catch (Exception e) {
            Logger.logException(e);
        }
        super.onDestroy();
    }

    /**
     * Shows a reused cancelable indeterminate spinner, or hides it; errors in either direction are
     * only logged.
     */
    private void showProgress(boolean show) {

        if (show) {
            try {

                // Built once and reused while it exists; the hide branch nulls it, so the next
                // show builds a new one.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AppUtils.getDialogContext(getHostActivity()));
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setTitle("");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                }

                progressDialog.show();

            } catch (Exception e) {
                try {
                    Logger.logException(e);
                } catch (Exception ee) {
                    Logger.logException(ee);
                }
            }
        } else {
            try {

                // Dismisses and drops the spinner only while it is showing; a spinner the user
                // cancelled stays in the field and is shown again by the next show call.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                    progressDialog = null;
                }

            } catch (Exception e) {
                try {
                    Logger.logException(e);
                } catch (Exception ee) {
                    Logger.logException(ee);
                }
            }
        }
    }

    /**
     * Shows the rate prompt when the counter is not -1, the device is online and the counter has
     * reached 5; for example, a stored count of 4 does nothing.
     */
    Runnable rateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.getInt(getHostActivity(), "rateus_count", 0) != -1)
                if (AppUtils.isNetworkAvailable(getHostActivity())) {
                    if (AppUtils.getInt(getHostActivity(), "rateus_count", 0) >= 5) {
                        showRateDialog();
                    }
                }
        }
    };

    /**
     * When online, the first pass runs the ad setup and every pass starts a token refresh;
     * offline, cached server data is parsed if any exists, otherwise a settings dialog is shown.
     */
    Runnable startupRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any queued copy keeps a rescheduled pass from running twice.
            handler.removeCallbacks(startupRunnable);
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                // tokenRefreshed stays false only until the first token attempt finishes, so ad
                // setup runs on the first pass alone.
                if (!tokenRefreshed) {
                    // "add_data" defaults to 4, so before any server response is stored the SDK is
                    // still initialized; after that only stored values 1 to 4 enable it.
                    if (AppUtils.getInt(getHostActivity(), "add_data", 4) == 2 ||
                            AppUtils.getInt(getHostActivity(), "add_data", 4) == 3 ||
                            AppUtils.getInt(getHostActivity(), "add_data", 4) == 1 ||
                            AppUtils.getInt(getHostActivity(), "add_data", 4) == 4) {

                        // The stored app id, or the built-in default, is used only when it is
                        // non-empty.
                        if (AppUtils.getString(getHostActivity(), "google_app_id", "ca-app-pub-0000000000000000~0000000000").length() != 0) {
                            MobileAds.initialize(getHostActivity(), AppUtils.getString(getHostActivity(), "google_app_id", "ca-app-pub-0000000000000000~0000000000"));
                        }
                    }

                    processAdOnStart();
                    loadNativeAd();
                }

                // Each online pass starts a fresh task; onTokenReceived may reschedule this
                // runnable once more.
                new RefreshTokenTask().execute(new String[0]);
            } else if (AppUtils.getString(getHostActivity(), "last_responce_data", "").length() != 0) {
                parseResponseAppData();
            } else {
                dialogHelper.showSettingsDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), true);
            }
        }
    };

    /**
     * Set by fetchToken when a token arrives or by onTokenReceived after the first attempt; once
     * true, startupRunnable skips ad setup and onTokenReceived no longer reschedules.
     */
    boolean tokenRefreshed = false;

    /**
     * Posts the configuration request with AppDataCallback carrying token; offline, a settings
     * dialog appears only if no cached response exists to fall back on.
     */
    public void fetchAppData(String token) {
        if (AppUtils.isNetworkAvailable(getHostActivity())) {

            try {

                RequestParams params = ApiUrlBuilder.buildAppDataParams(getHostActivity());

                // Cancels anything still pending on the previous client, so an older response is
                // not processed after a newer request has started.
                if (this.appDataRequest != null)
                    this.appDataRequest.cancelRequests(getHostActivity(), true);

                this.appDataRequest = new AsyncHttpClient();
                AppUtils.setupRequest(getHostActivity(), this.appDataRequest, false);

                this.appDataRequest.post(getHostActivity(), ApiUrlBuilder.getAppDataUrl(getHostActivity()), params, new AppDataCallback(token));

            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            if (AppUtils.getString(getHostActivity(), "last_responce_data", "").length() == 0) {
                dialogHelper.showSettingsDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), true);
            }
        }
    }

    /**
     * Reused list of apps to advertise; parseResponseAppData clears and rebuilds it on every call.
     */
    private ArrayList<MoreAppData> moreApps = new ArrayList<>();

    /**
     * Reads the cached JSON rather than the network, so it works offline; settings and the ideas
     * button are updated only for statuscode 1, and any exception stops the rest of the method.
     */
    public void parseResponseAppData() {

        String response = AppUtils.getString(getHostActivity(), "last_responce_data", "");

        Logger.log(logTag, "parseResponceAppData response:" + response);

        ResponseApp responseApp = null;

        try {
            if (response.length() > 0) {

                java.lang.reflect.Type type = new TypeToken<ResponseApp>() {
                }.getType();
                //gson library
                Gson gson = new Gson();
                responseApp = gson.fromJson(response, type);

                if (responseApp != null) {

                    if (responseApp.statuscode == 1) {

                        // Each integer flag maps to a stored boolean: exactly 1 means true, any
                        // other value means false.
                        if (responseApp.rotate_data == 1) {
                            AppUtils.putBoolean(getHostActivity(), "rotate_data", true);
                        } else {
                            AppUtils.putBoolean(getHostActivity(), "rotate_data", false);
                        }

                        if (responseApp.show_progress == 1) {
                            AppUtils.putBoolean(getHostActivity(), "show_progress", true);
                        } else {
                            AppUtils.putBoolean(getHostActivity(), "show_progress", false);
                        }

                        if (responseApp.direct_add == 1) {
                            AppUtils.putBoolean(getHostActivity(), "direct_add", true);
                        } else {
                            AppUtils.putBoolean(getHostActivity(), "direct_add", false);
                        }

                        if (responseApp.direct_add_progress == 1) {
                            AppUtils.putBoolean(getHostActivity(), "direct_add_progress", true);
                        } else {
                            AppUtils.putBoolean(getHostActivity(), "direct_add_progress", false);
                        }

                        if (responseApp.set_cancelable == 1) {
                            AppUtils.putBoolean(getHostActivity(), "set_cancelable", true);
                        } else {
                            AppUtils.putBoolean(getHostActivity(), "set_cancelable", false);
                        }

                        // Stored as received; startupRunnable later reads "add_data" to decide
                        // whether to initialize MobileAds.
                        AppUtils.putInt(getHostActivity(), "add_data", responseApp.add_data);
                        AppUtils.putInt(getHostActivity(), "photo_ideas", responseApp.photo_ideas);

                        // String ids are overwritten only when present, so a response without one
                        // keeps the previously stored value.
                        if (responseApp.token != null) {
                            AppUtils.putString(getHostActivity(), "token", responseApp.token);
                        }

                        if (responseApp.google_app_id != null) {
                            AppUtils.putString(getHostActivity(), "google_app_id", responseApp.google_app_id);
                        }

                        if (responseApp.google_banner_id != null) {
                            AppUtils.putString(getHostActivity(), "google_banner_id", responseApp.google_banner_id);
                        }

                        if (responseApp.google_interstitial_id != null) {
                            AppUtils.putString(getHostActivity(), "google_interstitial_id", responseApp.google_interstitial_id);
                        }

                        if (responseApp.google_native_id != null) {
                            AppUtils.putString(getHostActivity(), "google_native_id", responseApp.google_native_id);
                        }

                        if (responseApp.facebook_banner_id != null) {
                            AppUtils.putString(getHostActivity(), "facebook_banner_id", responseApp.facebook_banner_id);
                        }

                        if (responseApp.facebook_interstitial_id != null) {
                            AppUtils.putString(getHostActivity(), "facebook_interstitial_id", responseApp.facebook_interstitial_id);
                        }

                        if (responseApp.facebook_native_id != null) {
                            AppUtils.putString(getHostActivity(), "facebook_native_id", responseApp.facebook_native_id);
                        }

                        AppUtils.putInt(getHostActivity(), "interstitial_position", responseApp.interstitial_position);
                        AppUtils.putInt(getHostActivity(), "direct_position", responseApp.direct_position);
                        AppUtils.putInt(getHostActivity(), "rotate_position", responseApp.rotate_position);

                        if (responseApp.category_id != null) {
                            AppUtils.putString(getHostActivity(), "category_id", responseApp.category_id);
                        }

                        if (responseApp.meta_data != null) {
                            AppUtils.putString(getHostActivity(), "meta_data", responseApp.meta_data);
                        }

                        Logger.log(logTag, "PHOTO_IDEAS:" + AppUtils.getInt(getHostActivity(), "photo_ideas", 0));
                        // The ideas button is shown for any non-zero "photo_ideas" and hidden for
                        // 0.
                        if (AppUtils.getInt(getHostActivity(), "photo_ideas", 0) != 0) {
                            myIdeasButton.setVisibility(View.VISIBLE);
                        } else {
                            myIdeasButton.setVisibility(View.GONE);
                        }
                    }
                }

                // Cleared before rebuilding so entries from an earlier parse do not repeat.
                moreApps.clear();

                if (responseApp != null)
                    if (responseApp.statuscode == 1)
                        if (responseApp.moreAppDatas != null && !responseApp.moreAppDatas.isEmpty()) {
                            String pkg_name = getHostActivity().getPackageName();

                            // Keeps only entries that are neither this app nor already installed;
                            // for example, four entries with one being this app and one installed
                            // leave two.
                            for (int u = 0; u < responseApp.moreAppDatas.size(); u++) {
                                if (!pkg_name.equals(responseApp.moreAppDatas.get(u).package_name)) {
                                    if (!AppUtils.isPackageInstalled(getHostActivity(), responseApp.moreAppDatas.get(u).package_name)) {
                                        moreApps.add(responseApp.moreAppDatas.get(u));
                                    }
                                }
                            }
                        }

                if (moreApps.size() > 0) {

                    Logger.log(logTag, "moreAppDatas:" + moreApps.size());

                    // The kept entries are put in random order before being handed to the adapter.
                    Collections.shuffle(moreApps);
                    Collections.shuffle(moreApps);

                    moreAppsAdapter.setItems(moreApps);

                    // The icon appears only when there is at least one entry to show.
                    moreAppsIcon.setVisibility(View.VISIBLE);
                }

                // An update dialog appears when update_app is 1 or 2 and the server's version code
                // is greater than the installed one; the value of update_app is passed on to the
                // dialog.
                if (responseApp != null)
                    if (responseApp.statuscode == 1)
                        if (responseApp.update_app == 1 || responseApp.update_app == 2)

                            if (responseApp.current_version_code > AppUtils.getVersionCode(getHostActivity())) {

                                // Pending rate and startup work is removed so neither appears over
                                // the update dialog.
                                handler.removeCallbacks(rateCheckRunnable);
                                handler.removeCallbacks(startupRunnable);

                                dialogHelper.showUpdateDialog(getHostActivity(), responseApp.update_app, responseApp.update_url);
                            }

                // Native ads load after every parse while the device is online.
                if (AppUtils.isNetworkAvailable(getHostActivity())) {
                    loadNativeAd();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    //region API Call Handler
    private class AppDataCallback extends AsyncHttpResponseHandler {
        /**
         * Token the request was sent with; together with tokenRefreshed it decides whether
         * onSuccess stamps the update time.
         */
        private String token = "";

        public AppDataCallback(String token) {
            this.token = token;
        }

        /**
         * The spinner appears only when no cached response exists; with cached data the refresh
         * runs without blocking the screen.
         */
        @Override
        public void onStart() {
            super.onStart();
            if (AppUtils.getString(getHostActivity(), "last_responce_data", "").length() == 0) {
                showProgress(true);
            }
        }

        /**
         * Decodes the body as UTF-8; for statuscode 1 the raw text replaces the cache and is
         * parsed from there, an empty body falls back to the cache, and other statuses change
         * nothing.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            String response = null;

            try {
                response = new String(responseBody, "UTF-8");

                if (response.length() > 0) {

                    Logger.log(logTag, "UpdateAppData response:" + response);

                    java.lang.reflect.Type type = new TypeToken<ResponseApp>() {
                    }.getType();
                    //gson library
                    Gson gson = new Gson();
                    ResponseApp responseApp = gson.fromJson(response, type);

                    if (responseApp != null) {
                        if (responseApp.statuscode == 1) {

                            // The timestamp read by onTokenReceived's one-hour check is written
                            // only when a non-empty token was used and tokenRefreshed is set, so
                            // responses fetched without a token never mark the cache as fresh.
                            if (tokenRefreshed && (token != null && token.length() != 0)) {
                                Log.e(logTag, "UpdateAppData try complete isrefreshedToken:" + tokenRefreshed);
                                AppUtils.putString(getApplicationContext(), "last_responce_update_date", "" + System.currentTimeMillis());
                            } else {
                                Log.e(logTag, "UpdateAppData not isrefreshedToken:" + tokenRefreshed);
                            }

                            AppUtils.putString(getHostActivity(), "last_responce_data", response);

                            parseResponseAppData();
                        }
                    }

                } else if (AppUtils.getString(getHostActivity(), "last_responce_data", "").length() != 0) {
                    parseResponseAppData();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        /**
         * Hides the spinner whether the request succeeded or failed.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            showProgress(false);
        }

        /**
         * On failure the previously cached response, if any, is parsed so the screen still gets
         * its settings and app list.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            Logger.log(logTag, "error:" + error.getMessage());

            showProgress(false);

            if (AppUtils.getString(getHostActivity(), "last_responce_data", "").length() != 0) {
                parseResponseAppData();
            }
        }
    }

    /**
     * Fetches the messaging token in doInBackground, away from the main thread, and handles it on
     * the main thread in onPostExecute through onTokenReceived.
     */
    private class RefreshTokenTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchToken((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTokenReceived((String) result);
        }

        /**
         * Returns null for a missing or empty token or on any exception; a real token is stored
         * under FCM_TOKEN_KEY and sets tokenRefreshed.
         */
        protected String fetchToken(String... params) {
            String token = null;

            try {
                token = FirebaseInstanceId.getInstance().getToken();

                if (token == null || token.length() == 0) {
                    return null;
                }

                Logger.log(logTag, "Refreshed token received");

                AppUtils.putString(getHostActivity(), RequestCodes.FCM_TOKEN_KEY, token);

                tokenRefreshed = true;

            } catch (Exception e) {
                e.printStackTrace();
                token = null;
            }
            return token;
        }

        /**
         * When the first attempt produced no token, sets tokenRefreshed and reruns startupRunnable
         * two seconds later for one more try; it then chooses between the cache and a new request.
         */
        protected void onTokenReceived(String token) {
            super.onPostExecute(token);

            if (token != null) {

                if (token.isEmpty()) {
                    Logger.log(logTag, "RegID not find.");
                } else {
                    Logger.log(logTag, "RegID received");
                }
            } else {
                Logger.log(logTag, "RegID not find.");
            }

            if (!tokenRefreshed) {
                Log.e(logTag, "RegID not find.");
                tokenRefreshed = true;
                handler.removeCallbacks(startupRunnable);
                handler.postDelayed(startupRunnable, 2000);
            } else {
                Log.e(logTag, "RegID try complete find.");
            }

            // The default "0" stands for never stamped; the difference is taken between the two
            // millisecond strings.
            String last_update = AppUtils.getString(getHostActivity(), "last_responce_update_date", "0");
            String current_update = ("" + System.currentTimeMillis());
            long millisSinceUpdate = AppUtils.getTimeDifference(last_update, current_update);

            Logger.log(logTag, "last_update:" + last_update);
            Logger.log(logTag, "current_update:" + current_update);
            Logger.log(logTag, "hour_different:" + millisSinceUpdate);

            // Only 0 < diff < 3,600,000 ms reuses the cache; for example, a stamp thirty minutes
            // old gives 1,800,000 and the cached data is parsed, while a stamp two hours old, or
            // none, sends a new request.
            if (millisSinceUpdate < (1000 * 60 * 60) && millisSinceUpdate > 0) {//1hour
                if (AppUtils.getString(getHostActivity(), "last_responce_data", "").length() != 0) {
                    parseResponseAppData();
                } else {
                    // Fresh stamp but empty cache still triggers a request, using the stored
                    // token, or an empty string when none was ever stored.
                    fetchAppData(AppUtils.getString(getHostActivity(), RequestCodes.FCM_TOKEN_KEY, ""));
                }
            } else {
                fetchAppData(AppUtils.getString(getHostActivity(), RequestCodes.FCM_TOKEN_KEY, ""));
            }
        }
    }

    //endregion API Call Handler

    private void dismissRateDialog() {
        // Dismisses the dialog if it is showing, cancels it, and drops the reference so
        // showRateDialog always builds a new one.
        try {
            if (rateDialog != null) {
                if (rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }
                rateDialog.cancel();
                rateDialog = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Offline, only the settings dialog is shown; otherwise the counter is set to -1 so the
     * automatic prompt never returns, and the rating page opens.
     */
    public void onRateAppClicked() {
        try {

            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                dialogHelper.showSettingsDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                return;
            }

            AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Splash", getString(R.string.btn_rate_us));
            AppUtils.putInt(getHostActivity(), "rateus_count", -1);
            AdConfig.rateApp(getHostActivity());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Needs a connection; logs the event and hands sharing to AdConfig.shareApp.
     */
    public void onShareAppClicked() {
        try {
            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                dialogHelper.showSettingsDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                return;
            }

            AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Splash", getString(R.string.btn_share_app));
            AdConfig.shareApp(getHostActivity());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Builds a plain-text mail with the support address and a subject naming the publisher and
     * app, preferring an activity whose package ends in ".gm" or whose class contains "gmail".
     */
    public void onFeedbackClicked() {
        try {
            if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                dialogHelper.showSettingsDialog(getHostActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                return;
            }

            AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Splash", getString(R.string.btn_feedback));

            String subject = "Feedback for " + AdConfig.PUBLISHER_NAME + " " + getString(R.string.app_name) + " downloaded from " + "Google Play Store";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);

            ResolveInfo gmailresInfo = null;
            // When several activities match, the last one found wins; with no match the intent
            // goes out unpinned and the system picks the handler.
            for (ResolveInfo info : resInfos) {
                if (info.activityInfo.packageName.endsWith(".gm") ||
                        info.activityInfo.name.toLowerCase().contains("gmail")) {
                    gmailresInfo = info;
                }
            }
            if (gmailresInfo != null) {
                intent.setClassName(gmailresInfo.activityInfo.packageName, gmailresInfo.activityInfo.name);
            }

            startActivityForResult(intent, AdConfig.EXTERNAL_PAGE);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Compares the stored "last_user_update" date (dd-MM-yyyy, reformatted to yyyy-MM-dd for the
     * day count) with today; after more than seven days it clears the database and both image
     * caches.
     */
    public void clearOldCache() {

        String last_update = AppUtils.getString(getApplicationContext(), "last_user_update", AdConfig.DEFAULT_LAST_UPDATE_DATE);
        String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");

        int day_different = AppUtils.getDayDifference(AppUtils.convertDateFormat(last_update, "dd-MM-yyyy", "yyyy-MM-dd"), AppUtils.convertDateFormat(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));

        Logger.log(logTag, "last_update:" + last_update);
        Logger.log(logTag, "current_update:" + current_update);
        Logger.log(logTag, "day_different:" + day_different);

        // Seven days apart does nothing, eight triggers the purge.
        if (day_different > 7) {

            try {
                PixelWallDbHelper dbHelper = new PixelWallDbHelper(getHostActivity());
                dbHelper.clearAll();

                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();

                    // The new date is stored only after clearing succeeds, so a failure repeats
                    // the purge on the next launch.
                    AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * The first back press starts a three-second window and shows a toast; a second press inside
     * it sets RESULT_OK and closes the screen.
     */
    @Override
    public void onBackPressed() {

        if (ExitHelper.isExitConfirmed()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            ExitHelper.startExitTimer(3000L);
            Toast.makeText(getHostActivity(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The flag is written only when the launch intent has extras; an intent without extras leaves
     * the earlier stored value unchanged.
     */
    private void checkNotificationExtra() {
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                if (getIntent().hasExtra("notify_open")) {
                    AppUtils.putInt(getHostActivity(), "notification_open", 1);
                } else {
                    AppUtils.putInt(getHostActivity(), "notification_open", 0);
                }
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which this method turns
     * into false.
     */
    private boolean isPlayStoreInstalled() {
        boolean app_installed = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        Logger.log("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Same check as isPlayStoreInstalled for the package whose presence onCreate reports as the "9
     * Apps" source.
     */
    private boolean isIndiAppInstalled() {
        boolean app_installed = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.mobile.indiapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        Logger.log("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Shared by the camera and gallery results and by editPhoto; saved in onSaveInstanceState and
     * restored in onCreate.
     */
    File photoFile;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photo_file", photoFile);
    }

    /**
     * Removes delayed rate and startup work and closes any open dialog before routing, so nothing
     * pops up over the screen being opened.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handler.removeCallbacks(rateCheckRunnable);
            handler.removeCallbacks(startupRunnable);

            try {
                showProgress(false);
                dialogHelper.dismissDialog();
                dismissRateDialog();
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            if (v == cameraButton) {

                openCamera();
            } else if (v == galleryButton) {

                openGallery();
            } else if (v == myWorkButton) {

                openMyWork();
            } else if (v == myIdeasButton) {

                openMyIdeas();
            } else if (v == rateButton) {

                onRateAppClicked();
            } else if (v == shareButton) {

                onShareAppClicked();
            } else if (v == feedbackButton) {

                onFeedbackClicked();
            }
        }
    };
}
