/*
 * Shows a bitmap full screen in a dialog, where the user sets its opacity with a seek bar and
 * tints it from a fixed row of colors. Tints are baked in: applyColorFilter re-renders the image
 * layout into a new bitmap and shows that. It always starts from the original bitmap, so tints
 * never stack. Pressing OK snapshots the layout as currently displayed and passes it to the
 * TattooCallback's onImageConfirmed before dismissing. Cancel dismisses with no callback.
 */
package com.valratro.fivexdesigns.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fivex.tattoo.banane.wala.apps.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;

public class TattooOpacityDialog extends Dialog implements View.OnClickListener {

    private ImageView mainImage;
    private ImageView removeButton,colorWheelButton;
    private RelativeLayout imageLayout;
    private LineColorPicker colorPicker;
    private DiscreteSeekBar opacitySeekBar;
    /**
     * The untouched source image. Every tint starts from it, and it is never replaced.
     */
    private Bitmap bitmap;
    private Activity activity;
    private TextView okButton,cancelButton;
    private TattooCallback listener;

    public TattooOpacityDialog(Activity context, Bitmap bitmap,TattooCallback listener) {
        super(context);
        this.bitmap = bitmap;
        this.activity = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window calls must come before setContentView, because window features can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_tattoo_opacity);

        // If any view is missing from the layout, setup ends here with only a printed stack trace,
        // and the later views stay unset.
        try {
            mainImage = (ImageView) findViewById(R.id.mainimage);
            removeButton = (ImageView) findViewById(R.id.imgremove);
            colorWheelButton = (ImageView) findViewById(R.id.imgtextcolor);
            imageLayout = (RelativeLayout) findViewById(R.id.imglayout);
            okButton = (TextView) findViewById(R.id.llokbutton);
            cancelButton = (TextView) findViewById(R.id.llcancelbutton);
            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            removeButton.setOnClickListener(this);
            colorWheelButton.setOnClickListener(this);



            mainImage.setImageBitmap(bitmap);

            opacitySeekBar = (DiscreteSeekBar) findViewById(R.id.seekbarbrightness);
            opacitySeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
                    // Progress is used directly as the image alpha on the 0–255 scale, so 0 hides
                    // the image and 255 shows it fully. Older platforms lack setImageAlpha and use
                    // setAlpha(int) instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mainImage.setAlpha(progress);
                    } else {
                        mainImage.setImageAlpha(progress);
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }
            });

            colorPicker = (LineColorPicker) findViewById(R.id.picker);

            // Each color carries alpha 0x80, about half opacity, so the tint blends with the image
            // rather than covering it.
            colorPicker.setColors(new int[]{
                    Color.parseColor("#801b46b1"),                                                     // Blue
                    Color.parseColor("#805c3382"),                                                     // Purple
                    Color.parseColor("#80841958"),                                                     // Maroon
                    Color.parseColor("#80a91edf"),                                                     // Violet
                    Color.parseColor("#80ff00ff"),                                                     // MAGENTA
                    Color.parseColor("#80ffa86f"),                                                     // Sunset
                    Color.parseColor("#80efc373"),                                                     // Gold Sand
                    Color.parseColor("#80e59c17"),
                    Color.parseColor("#80422910"),                                                     // Dark Brown
                    Color.parseColor("#80ffff7f"),                                                     // Light Yellow
                    Color.parseColor("#80ff8432"),                                                     // Orange
                    Color.parseColor("#80ff0000"),                                                     // Red
                    Color.parseColor("#80800080"),                                                     // Spray Plum
                    Color.parseColor("#80d69494"),                                                     // Skin
                    Color.parseColor("#80831225")});                                                   // Maroon
            colorPicker.setSelectedColor(0);

            colorPicker.setOnColorChangedListener(new OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    applyColorFilter(color);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void applyColorFilter(int color) {
        try {
            // Clearing and then resetting the original bitmap discards any earlier baked-in tint.
            // A new color therefore replaces the old one instead of layering on it.
            mainImage.setImageBitmap(null);
            mainImage.setImageBitmap(bitmap);
            // setColorFilter with a plain color uses SRC_ATOP mode, which tints only the image's
            // non-transparent pixels.
            mainImage.setColorFilter(color);
            // Opacity is forced to full while snapshotting so the baked bitmap holds the tint at
            // full strength. The user's alpha is then restored on top, so the chosen opacity is
            // not applied twice.
            int alpha = mainImage.getImageAlpha();
            mainImage.setImageAlpha(255);

            // createBitmap throws for a zero width or height, for example before layout, and the
            // catch below absorbs that.
            Bitmap imageBitmap = Bitmap.createBitmap(imageLayout.getWidth(), imageLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas imageCanvas = new Canvas(imageBitmap);
            imageLayout.draw(imageCanvas);

            mainImage.clearColorFilter();
            mainImage.setImageAlpha(alpha);
            // The view now shows the snapshot with no filter, so the tint lives in the pixels
            // rather than in the view.
            mainImage.setImageBitmap(imageBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.llokbutton:
                try {
                    // The snapshot is taken as displayed, so the current opacity and tint become
                    // part of the confirmed image.
                    Bitmap imageBitmap = Bitmap.createBitmap(imageLayout.getWidth(), imageLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas imageCanvas = new Canvas(imageBitmap);
                    imageLayout.draw(imageCanvas);

                    listener.onImageConfirmed(imageBitmap);

                } catch(Exception e) {
                    e.printStackTrace();
                }
                // Runs even if the snapshot or callback failed, so OK always closes the dialog.
                dismiss();
                break;
            case R.id.llcancelbutton:
                dismiss();
                break;
            case R.id.imgremove:
                // Under SRC_ATOP a transparent color leaves every pixel unchanged, so this
                // re-bakes the original, untinted bitmap.
                applyColorFilter(Color.TRANSPARENT);
                break;
            case R.id.imgtextcolor:
                // The dialog stays open while the host handles the color wheel.
                listener.onColorWheelRequested();
                break;
        }


    }


}
