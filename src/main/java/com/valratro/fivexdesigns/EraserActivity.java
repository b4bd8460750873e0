/*
 * Lets the user erase and restore parts of an image, then saves the result as a PNG and returns
 * its path. onCreate requires the "image_uri" extra and wires the toolbar in initViews. loadImage
 * waits until the layout is measured, then builds two EraseView layers: a tinted preview
 * underneath and the working eraserView on top. Tool listeners switch eraserView between modes 0,
 * 101 and 102, toggle the preview, and either route touches to eraserView or hand the container's
 * touches to a MultiTouchListener. Undo and redo run behind a short progress dialog, and Apply
 * writes the bitmap on a background task before returning "erase_path" with RESULT_OK.
 */
package com.valratro.fivexdesigns;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.progressview.ProgressView;
import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.image.EraseView;
import com.valratro.fivexdesigns.image.ImageUtils;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EraserActivity extends BaseAdActivity {
    private LinearLayout undoLayout, redoLayout, settingLayout;
    private ImageView closeRestoreButton;
    private LinearLayout restoreLayout;
    private TextView undoText, redoText;


    private String imagePath;


    private SeekBar offsetSeekBar, radiusSeekBar;
    private RelativeLayout mainLayout;
    private EraseView eraserView;
    private EraseView previewView;
    /**
     * Created lazily by showProgress and reused for every later save.
     */
    ProgressView progressView;
    /**
     * Tag for debug logs and error reports.
     */
    private String className = this.getClass().getSimpleName();
    SeekBar.OnSeekBarChangeListener offsetListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The seek bar has no negative range, so progress is shifted by 300: progress 500, as
            // set in loadImage, gives offset 200, and progress 0 gives -300.
            eraserView.setOffsetErase(progress - 300);
            eraserView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    SeekBar.OnSeekBarChangeListener radiusListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The radius never drops below 10: progress 20, the loadImage default, gives 30.
            eraserView.setRadius(progress + 10);
            eraserView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing can be saved until loadImage has created the view.
            if (eraserView == null) return;

            try {
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showProgress(true);
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        return eraseImage(params);
                    }


                    protected String eraseImage(String... params) {
                        String path = null;
                        try {

                            // The target is set here, on the background thread, because
                            // saveErasedImage reads the erasedFile field rather than a parameter.
                            // The name uses whole seconds, so 12345678 ms gives erased_12345.png
                            // in the app's private files directory.
                            erasedFile = new File(getFilesDir(), "erased_"
                                    + System.currentTimeMillis() / 1000 + ".png");

                            // Gets the absolute path, or null if writing fails; any other
                            // exception is reported and also leaves null.
                            path = saveErasedImage();

                        } catch (Exception e) {
                            Logger.report(getHostActivity(), "erased_", e);
                        }
                        return path;
                    }

                    protected void onEraseFinished(String path) {
                        super.onPostExecute(path);
                        showProgress(false);
                        // A null or empty path keeps the activity open so the user can try again;
                        // only a saved file sets the result and finishes.
                        if (path != null && path.length() != 0) {
                            returnResult(path);
                            finish();
                        }
                    }

                    @Override
                    protected void onPostExecute(String path) {
                        onEraseFinished(path);
                    }


                }.execute();


            } catch (Exception e) {
                Logger.report(getHostActivity(), "erased_", e);
            }
        }
    };
    View.OnClickListener closeRestoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only for the close button, so this listener ignores any other view it is
            // attached to.
            if (v == closeRestoreButton) {
                if (restoreLayout.getVisibility() == View.VISIBLE) {
                    restoreLayout.setVisibility(View.GONE);
                }
            }

        }
    };
    View.OnClickListener undoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (eraserView != null) {
                if (restoreLayout.getVisibility() == View.VISIBLE) {
                    restoreLayout.setVisibility(View.GONE);
                }
                // Non-cancelable progress dialog shown while UndoTask runs; the task dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(AppUtils.getDialogContext(getHostActivity()), "", getString(R.string.btn_manual_undo) + "...", true);
                progressDialog.setCancelable(false);
                new Thread(new UndoTask(progressDialog)).start();
            }
            // Runs on every tap, even before the image has loaded.
            processAd();
        }
    };
    View.OnClickListener redoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (eraserView != null) {
                if (restoreLayout.getVisibility() == View.VISIBLE) {
                    restoreLayout.setVisibility(View.GONE);
                }
                final ProgressDialog progressDialog = ProgressDialog.show(AppUtils.getDialogContext(getHostActivity()), "", getString(R.string.btn_manual_redo) + "...", true);
                progressDialog.setCancelable(false);
                new Thread(new RedoTask(progressDialog)).start();
            }
            processAd();
        }
    };
    View.OnClickListener manualEraseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (eraserView != null) {
                if (restoreLayout.getVisibility() == View.VISIBLE) {
                    restoreLayout.setVisibility(View.GONE);
                }
                // Moves the seek bar back to the view's current offset, using the same +300 shift
                // that offsetListener subtracts.
                offsetSeekBar.setProgress(eraserView.getOffsetErase() + 300);

                previewView.setVisibility(View.GONE);
                eraserView.setTouchEnabled(true);

                // Removing the container's touch listener lets touches reach eraserView again
                // after zoom mode installed one.
                mainLayout.setOnTouchListener(null);
                // Mode 101 with the preview hidden; restoreListener differs only in showing the
                // preview and using mode 102.
                eraserView.setEraseMode(101);
                eraserView.invalidate();
            }
            processAd();
        }
    };


    View.OnClickListener restoreListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (eraserView != null) {

                if (restoreLayout.getVisibility() == View.VISIBLE) {
                    restoreLayout.setVisibility(View.GONE);
                }
                offsetSeekBar.setProgress(eraserView.getOffsetErase() + 300);
                previewView.setVisibility(View.VISIBLE);
                eraserView.setTouchEnabled(true);
                mainLayout.setOnTouchListener(null);
                eraserView.setEraseMode(102);
                eraserView.invalidate();
            }
            processAd();
        }
    };


    View.OnClickListener zoomListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (eraserView != null) {
                if (restoreLayout.getVisibility() == View.VISIBLE) {
                    restoreLayout.setVisibility(View.GONE);
                }
                // With touch on eraserView off, the new MultiTouchListener on mainLayout takes the
                // gestures, and eraserView is given the container's current scale.
                eraserView.setTouchEnabled(false);
                com.android.multitouch.MultiTouchListener touchListener = new com.android.multitouch.MultiTouchListener(null);
                mainLayout.setOnTouchListener(touchListener);
                previewView.setVisibility(View.GONE);
                eraserView.setScale(mainLayout.getScaleX());
                eraserView.setEraseMode(0);
                eraserView.invalidate();
            }
            processAd();
        }
    };
    View.OnClickListener settingListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Toggles the seek-bar panel. Every tool tap and the panel's close button also hide
            // it.
            if (settingLayout != null) {
                if (restoreLayout.getVisibility() == View.VISIBLE) {
                    restoreLayout.setVisibility(View.GONE);
                } else {
                    restoreLayout.setVisibility(View.VISIBLE);
                }
            }

            processAd();
        }
    };

    View.OnClickListener rateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                // Without a network, only a toast is shown and nothing is tracked.
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    String message = getString(R.string.connection_not_available);
                    dialogHelper.showToast(getHostActivity(), message);
                    return;
                }

                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                AdConfig.rateApp(getHostActivity());
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Logger.report(getHostActivity(), "EffectsActivity Init", e);
        }
        setContentView(R.layout.activity_eraser);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Without an image path there is nothing to edit, so the screen closes before any view is
        // set up.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("image_uri")) {
            imagePath = getIntent().getExtras().getString("image_uri");

        } else {
            finish();
            return;
        }

        AnalyticsTracker.trackScreen(getHostActivity(), "Eraser");
        initViews();
        // Banner and start ads load only when a network is available.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBannerAd();
            processAdOnStart();
        }
    }


    private void initViews() {
        mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
        restoreLayout = (LinearLayout) findViewById(R.id.layout_restore);
        // The panel starts hidden; settingListener shows it.
        restoreLayout.setVisibility(View.GONE);
        closeRestoreButton = (ImageView) findViewById(R.id.img_close_restore);
        closeRestoreButton.setOnClickListener(closeRestoreListener);
        ImageView img_rate = (ImageView) findViewById(R.id.img_rate);
        img_rate.setOnClickListener(rateListener);
        ImageView img_apply = (ImageView) findViewById(R.id.img_applay);
        img_apply.setOnClickListener(applyClickListener);

        LinearLayout manual_eraser_layout = (LinearLayout) findViewById(R.id.lay_main_manual_erase);
        manual_eraser_layout.setOnClickListener(manualEraseListener);
        LinearLayout restore_eraser_layout = (LinearLayout) findViewById(R.id.lay_main_restore_eraser);
        restore_eraser_layout.setOnClickListener(restoreListener);
        LinearLayout zoom_eraser_layout = (LinearLayout) findViewById(R.id.lay_main_zoom_eraser);
        zoom_eraser_layout.setOnClickListener(zoomListener);
        settingLayout = (LinearLayout) findViewById(R.id.lay_main_setting_eraser);
        settingLayout.setOnClickListener(settingListener);
        undoLayout = (LinearLayout) findViewById(R.id.lay_main_undo_eraser);
        undoLayout.setOnClickListener(undoClickListener);
        redoLayout = (LinearLayout) findViewById(R.id.lay_main_redo_eraser);
        redoLayout.setOnClickListener(redoClickListener);

        undoText = (TextView) findViewById(R.id.btn_undo_erase);
        redoText = (TextView) findViewById(R.id.btn_redo_erase);
        // Both start disabled until the UndoRedoListener set in loadImage reports them enabled.
        undoLayout.setEnabled(false);
        redoLayout.setEnabled(false);


        offsetSeekBar = (SeekBar) findViewById(R.id.seek_bar_offset_restore);
        offsetSeekBar.setOnSeekBarChangeListener(offsetListener);
        radiusSeekBar = (SeekBar) findViewById(R.id.seek_bar_radius_restore);
        radiusSeekBar.setOnSeekBarChangeListener(radiusListener);

        // The image is loaded once the layout has its measured size
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                loadImage(imagePath);
            }
        });
    }

    private void showProgress(boolean show) {
        try {
            if (show) {
                try {
                    // Created once and reused; hiding before any show does nothing.
                    if (progressView == null) {
                        progressView = new ProgressView(getHostActivity());
                    }
                    progressView.setColor(R.color.loader);
                    progressView.show();
                } catch (Exception e) {
                    Logger.report(getHostActivity(), className, e);
                }
            } else {
                try {
                    if (progressView != null) {
                        progressView.dismiss();
                    }
                } catch (Exception e) {
                    Logger.report(getHostActivity(), className, e);
                }
            }

        } catch (Exception e) {
            Logger.report(getHostActivity(), className, e);
        }
    }

    File erasedFile;

    /**
     * Writes eraserView's final bitmap to erasedFile as a PNG, runs a media scan and returns the
     * absolute path. An IOException returns null and skips the scan. erasedFile must already be
     * set, as eraseImage does.
     */
    private String saveErasedImage() {
        Bitmap bitmap = eraserView.getFinalBitmap();
        try (FileOutputStream out = new FileOutputStream(erasedFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); //100-best quality
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


        AppUtils.scanMediaFile(getHostActivity(), erasedFile);
        Logger.debug(className, "erase_path:" + erasedFile.getAbsolutePath());
        return erasedFile.getAbsolutePath();

    }


    @Override
    public void onBackPressed() {
        // A back press reports RESULT_CANCELED with no path.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void loadImage(String path) {

        // New views are made on each call, so a reload replaces both layers.
        eraserView = new EraseView(this);

        previewView = new EraseView(this);

        try {
            Bitmap bm = ImageUtils.loadScaledBitmap(path, this);
            // Fits the decoded image to the measured container, which is why this runs only after
            // layout.
            bm = ImageUtils.scaleBitmap(bm, mainLayout.getWidth(),
                    mainLayout.getHeight());
            eraserView.setImageBitmap(bm);
            // The preview is a tinted copy of the same bitmap; restoreListener shows it.
            previewView.setImageBitmap(createPreview(bm));
            eraserView.setTouchEnabled(false);
            eraserView.setEraseMode(0);
            eraserView.invalidate();
            // These positions map through offsetListener and radiusListener to an offset of 200
            // and a radius of 30.
            offsetSeekBar.setProgress(500);
            radiusSeekBar.setProgress(20);
        } catch (Exception e) {
            e.printStackTrace();
            // Any load failure shows a toast and closes without adding the views.
            dialogHelper.showToast(getHostActivity(), getString(R.string.msg_fail_to_load_image));
            finish();
            return;
        }

        FrameLayout parentLayout = (FrameLayout) findViewById(R.id.main_rel_parent);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentLayout
                .getLayoutParams();
        // Clears earlier layers and resets any scale left on the container from zooming.
        mainLayout.removeAllViews();
        mainLayout.setScaleX(1);
        mainLayout.setScaleY(1);

        // Added first, the preview draws beneath eraserView.
        mainLayout.addView(previewView);
        mainLayout.addView(eraserView);
        parentLayout.setLayoutParams(params);

        previewView.setEraseMode(101);
        previewView.setTouchEnabled(false);
        eraserView.invalidate();
        previewView.setVisibility(View.GONE);

        // Enabled states use ic_erase_undo and ic_erase_redo, and disabled states use the _active
        // icons.
        eraserView.setUndoRedoListener(new EraseView.UndoRedoListener() {

            @Override
            public void onUndoStateChanged(boolean isEnabled) {
                if (isEnabled) {

                    updateUndoRedo(undoLayout, undoText, R.drawable.ic_erase_undo, true);

                } else {
                    updateUndoRedo(undoLayout, undoText, R.drawable.ic_erase_undo_active, false);
                }
            }

            @Override
            public void onRedoStateChanged(boolean isEnabled) {
                if (isEnabled) {
                    updateUndoRedo(redoLayout, redoText, R.drawable.ic_erase_redo, true);
                } else {
                    updateUndoRedo(redoLayout, redoText, R.drawable.ic_erase_redo_active, false);
                }
            }
        });

    }

    /**
     * Posts the change through runOnUiThread, so callers on other threads can use it.
     */
    public void updateUndoRedo(final LinearLayout layout, final TextView text, final int icon,
                               final boolean enabled) {

        runOnUiThread(new ButtonStateUpdater(layout, text, icon, enabled));
    }

    // Copy of the bitmap with a translucent green overlay
    public Bitmap createPreview(Bitmap orig) {
        int w = orig.getWidth();
        int h = orig.getHeight();
        // Same size and config as the source; the source bitmap is only read.
        Bitmap result = Bitmap.createBitmap(w, h, orig.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(0xff00ff00);
        // Alpha 80 of 255 is about 31% opacity over the whole canvas, so the image stays visible
        // under the tint.
        paint.setAlpha(80);
        canvas.drawBitmap(orig, 0, 0, null);
        canvas.drawPaint(paint);
        return result;
    }

    private void returnResult(String path) {
        try {
            Intent data = new Intent();
            // The caller reads the saved file path from "erase_path".
            data.putExtra("erase_path", path);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Runs on its own thread: it posts undo to the UI thread, then waits one second so the
     * progress dialog stays up, and dismisses it even if the wait is interrupted.
     */
    private class UndoTask implements Runnable {
        final ProgressDialog progressDialog;

        UndoTask(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        eraserView.undo();
                    }
                });
                Thread.sleep(1000);

            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Works like UndoTask but calls redo.
     */
    private class RedoTask implements Runnable {
        final ProgressDialog progressDialog;

        RedoTask(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        eraserView.redo();
                    }
                });
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Sets the icon as the top compound drawable and enables or disables the whole button layout.
     */
    private class ButtonStateUpdater implements Runnable {
        final TextView text;
        final LinearLayout layout;
        final int icon;
        final boolean enabled;

        ButtonStateUpdater(LinearLayout layout, TextView text, int icon, boolean enabled) {
            this.text = text;
            this.layout = layout;
            this.icon = icon;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            text.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            layout.setEnabled(enabled);
        }
    }
}
