/*
 * Runs the main editing screen, which stacks a background image, the user's foreground picture, a
 * container of movable stickers, a magic-brush layer and an optional outline drawn as the frame's
 * foreground, all inside one FrameLayout that is rendered to a file on save. onCreate needs an
 * "image_uri" extra and finishes at once without it. Otherwise it builds the views, fills five
 * option panels from asset JSON merged with stored meta data, and loads the picture. Each new
 * foreground goes through one pipeline: decode, write to a fixed internal PNG, reload through the
 * image loader, then show it. Crop, eraser, text and gallery screens report back through
 * onActivityResult by request code. The shared hasChanges flag decides whether Back asks to save.
 */
package com.valratro.fivexdesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.magicBrushView.MagicBrushFactory;
import com.android.magicBrushView.MagicBrushView;
import com.android.multitouch.MultiTouchCallback;
import com.android.multitouch.MultiTouchListener;
import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.adapters.BrushAdapter;
import com.valratro.fivexdesigns.adapters.OutlineAdapter;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.colordialog.ColorDialogBuilder;
import com.valratro.fivexdesigns.colordialog.ColorOkListener;
import com.valratro.fivexdesigns.colorpicker.ColorPickerView;
import com.valratro.fivexdesigns.colorpicker.ColorSelectListener;
import com.valratro.fivexdesigns.dialogs.DialogHelper;
import com.valratro.fivexdesigns.dialogs.TattooCallback;
import com.valratro.fivexdesigns.dialogs.TattooOpacityDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.google.gson.reflect.TypeToken;
import com.valratro.fivexdesigns.sticker.StickerView;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.BitmapUtils;
import com.valratro.fivexdesigns.utils.FileUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAdActivity {

    /**
     * Path of the source picture. It starts as the "image_uri" extra and is replaced only by
     * loadPickedImage. It is passed to the crop and eraser screens, whose results replace only the
     * foreground file and leave this path unchanged.
     */
    private String imagePath;
    private ImageView saveButton;
    /**
     * The frame that SaveImageTask renders to a bitmap. Its foreground drawable also holds the
     * chosen outline.
     */
    private FrameLayout mainFrameLayout;
    /**
     * The foreground view takes multi-touch gestures and is the target of flip and rotate. The
     * background view sits behind it and receives picture or color backgrounds.
     */
    private ImageView foregroundImage, backgroundImage;
    /**
     * Parent of every StickerView. It is kept in step with stickerViews: both are cleared together
     * in initViews and changed together on add and delete.
     */
    private RelativeLayout stickerContainer;
    /**
     * The five option panels. hideAllViews and onBackPressed treat them as a group in which at
     * most one is left open by a panel button.
     */
    private LinearLayout tattoosLayout, stickerLayout, outlineLayout, backgroundLayout, brushLayout;
    private ImageView closeBackgroundButton;
    private ImageView closeOutlineButton;
    private ImageView closeTattoosButton;
    private ImageView closeStickerButton;
    private LinearLayout changeImageButton, cropButton, stickerButton,
            eraserButton, textButton, flipButton, rotateButton, tattoosButton,
            outlineButton, backgroundButton, magicBrushButton, bgColorButton;
    /**
     * Shared image loader. It stays null if getInstance throws, and every adapter and loader
     * method in this class uses it.
     */
    ImageLoader imageLoader;
    /**
     * Last bitmap given to the foreground view. It is read only to decide whether a new foreground
     * counts as a change.
     */
    private Bitmap currentBitmap;
    private ImageView brushDeleteButton;
    private ImageView brushUndoButton;
    private ImageView closeBrushButton;
    private MagicBrushFactory magicBrushFactory;
    private MagicBrushView magicBrushView;
    private OutlineAdapter outlineAdapter;
    private OutlineAdapter backgroundAdapter;
    /**
     * The save-changes dialog currently held, so that dismissAlertDialog can close it before a new
     * one is built.
     */
    private AlertDialog alertDialog;
    private OutlineAdapter tattoosAdapter;
    private OutlineAdapter stickersAdapter;
    private BrushAdapter brushAdapter;
    /**
     * The sticker in edit mode. It is null until the first sticker is added, and deselectSticker
     * turns editing off without clearing it.
     */
    private StickerView currentSticker;
    /**
     * Created lazily by showProgress and reused for every later show and dismiss.
     */
    ProgressView loadingView;
    /**
     * The most recent tattoo preview dialog. The tattoo color picker applies its chosen color to
     * this dialog.
     */
    TattooOpacityDialog previewDialog;
    /**
     * Set from a gallery result. A later gallery result without a usable path leaves the previous
     * file here, and loadPickedImage then reloads it.
     */
    File pickedFile;
    private String logTag = getClass().getSimpleName();
    private DialogHelper messageHelper = new DialogHelper();
    /**
     * Border entries from assets and meta data. loadBorders appends to this list without clearing
     * it.
     */
    private ArrayList<String> borderList = new ArrayList<>();

    /**
     * Event Handler & Click Listeners *
     */
    View.OnClickListener outlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener serves both the outline button and its close button; the view that was
            // clicked picks the branch.
            if (v == outlineButton) {
                processAd();
                deselectSticker();
                // The other panels are hidden first, and this panel is passed in so it keeps its
                // state. The toggle below then opens it, or closes it on a second tap.
                hideAllViews(outlineLayout);
                if (outlineLayout.getVisibility() == View.VISIBLE) {
                    outlineLayout.setVisibility(View.GONE);
                } else {
                    outlineLayout.setVisibility(View.VISIBLE);
                }
            } else if (v == closeOutlineButton && outlineLayout.getVisibility() == View.VISIBLE) {
                outlineLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Cleared at the start of loadBackgrounds, so that method rebuilds the list from scratch.
     */
    private ArrayList<String> backgroundList = new ArrayList<>();
    View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Works like the outline toggle, but for the background picture panel.
            if (v == backgroundButton) {
                processAd();
                deselectSticker();
                hideAllViews(backgroundLayout);
                if (backgroundLayout.getVisibility() == View.VISIBLE) {
                    backgroundLayout.setVisibility(View.GONE);
                } else {
                    backgroundLayout.setVisibility(View.VISIBLE);
                }
            } else if (v == closeBackgroundButton && backgroundLayout.getVisibility() == View.VISIBLE) {
                backgroundLayout.setVisibility(View.GONE);
            }
        }
    };
    View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == textButton) {
                try {
                    // Marked as changed before the text screen opens, so cancelling that screen
                    // still leaves the flag set.
                    hasChanges = true;
                    deselectSticker();
                    hideAllViews(null);
                    Intent actIntent = new Intent(getHostActivity(), TextActivity.class);
                    // Request code 444 is matched in onActivityResult, which reads a "text_path"
                    // extra and adds the decoded image as a sticker.
                    startActivityWithAd(getHostActivity(), actIntent, 444);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener bgColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == bgColorButton) {
                processAd();
                deselectSticker();
                hideAllViews(null);
                // Nothing in this branch marks a change. hasChanges is set only later, in
                // setBackgroundBitmap, once a color has been picked and loaded.
                showBackgroundColorPicker();
            }
        }
    };
    View.OnClickListener changeImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == changeImageButton) {
                try {
                    deselectSticker();
                    hideAllViews(null);
                    // Opens the gallery straight away when storage permission is held; otherwise
                    // it asks for the permission first.
                    changeImage();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    };
    View.OnClickListener cropClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == cropButton) {
                try {
                    deselectSticker();
                    hideAllViews(null);
                    Intent actIntent = new Intent(getHostActivity(), CropActivity.class);
                    // The crop screen gets the current source path, not the edited foreground
                    // file. Its result comes back under request code 393 with a "cropp_path"
                    // extra.
                    actIntent.putExtra("image_uri", imagePath);
                    startActivityWithAd(getHostActivity(), actIntent, 393);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener eraserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == eraserButton) {
                try {
                    deselectSticker();
                    hideAllViews(null);
                    Intent actIntent = new Intent(getHostActivity(), EraserActivity.class);
                    // Result code 888 returns an "erase_path" extra, which goes through the same
                    // decode, write and reload pipeline as a crop result.
                    actIntent.putExtra("image_uri", imagePath);
                    startActivityWithAd(getHostActivity(), actIntent, 888);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener flipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == flipButton) {
                try {
                    processAd();
                    deselectSticker();
                    hideAllViews(null);
                    hasChanges = true;
                    // If no foreground has been shown yet, getDrawable returns null and getBitmap
                    // throws. The catch below absorbs this and the tap does nothing.
                    Bitmap image = ((BitmapDrawable) foregroundImage.getDrawable()).getBitmap();
                    // Mode 2 mirrors the picture left to right into a new bitmap shown in the
                    // view. currentBitmap is not updated by a flip.
                    foregroundImage.setImageBitmap(flipBitmap(image, 2));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener rotateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rotateButton) {
                try {
                    processAd();
                    deselectSticker();
                    hideAllViews(null);
                    hasChanges = true;
                    // Only the view's rotation property changes; the bitmap itself is never
                    // rotated. The angle keeps growing with each tap (90, 180, 270, 360, 450…) and
                    // is never wrapped back to zero.
                    foregroundImage.setRotation(foregroundImage.getRotation() + 90.0F);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Shared dirty flag. Most edits set it, a finished save clears it, and onBackPressed reads it
     * to decide whether to ask about saving.
     */
    boolean hasChanges = false;
    /**
     * Appended to by loadTattoos without clearing first.
     */
    private ArrayList<String> tattoosList = new ArrayList<>();
    View.OnClickListener tattoosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == tattoosButton) {
                // Reports the tab opening to the analytics tracker before the panel toggles.
                AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", "Emojo");
                processAd();
                deselectSticker();
                hideAllViews(tattoosLayout);
                if (tattoosLayout.getVisibility() == View.VISIBLE) {
                    tattoosLayout.setVisibility(View.GONE);
                } else {
                    tattoosLayout.setVisibility(View.VISIBLE);
                }
            } else if (v == closeTattoosButton && tattoosLayout.getVisibility() == View.VISIBLE) {
                tattoosLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Appended to by loadStickers without clearing first.
     */
    private ArrayList<String> stickersList = new ArrayList<>();
    View.OnClickListener stickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == stickerButton) {
                processAd();
                deselectSticker();
                hideAllViews(stickerLayout);
                if (stickerLayout.getVisibility() == View.VISIBLE) {
                    stickerLayout.setVisibility(View.GONE);
                } else {
                    stickerLayout.setVisibility(View.VISIBLE);
                }
            } else if (v == closeStickerButton && stickerLayout.getVisibility() == View.VISIBLE) {
                stickerLayout.setVisibility(View.GONE);
            }
        }
    };
    private ArrayList<String> brushList = new ArrayList<>();
    /**
     * Makes sure the brush thumbnails are built only on the first opening of the brush panel.
     */
    private boolean brushLoaded = false;
    View.OnClickListener brushClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == magicBrushButton) {
                processAd();
                deselectSticker();
                try {
                    // loadBrushes catches its own exceptions, so this flag becomes true after the
                    // first attempt even if filling the adapter failed.
                    if (!brushLoaded) {
                        loadBrushes();
                        brushLoaded = true;
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                // hideAllViews always disables the brush, even when the brush panel is the one
                // being opened. Drawing starts again only after a brush item is picked.
                hideAllViews(brushLayout);
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                } else {
                    brushLayout.setVisibility(View.VISIBLE);
                }
            } else if (v == brushDeleteButton) {
                // Clear and undo both count as changes, even when the brush view has nothing to
                // clear or undo.
                hasChanges = true;
                magicBrushView.clear();
            } else if (v == brushUndoButton) {
                hasChanges = true;
                magicBrushView.undo();
            } else if (v == closeBrushButton) {
                // Closing the panel disables drawing but keeps the strokes already made.
                magicBrushView.brushDisabled = true;
                if (brushLayout.getVisibility() == View.VISIBLE) {
                    brushLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is attached to the rate image without checking which view was clicked.
            // It first hides panels and drops sticker editing, then needs a network before rating.
            try {
                deselectSticker();
                hideAllViews(null);
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    messageHelper.showToast(getHostActivity(), getString(R.string.connection_not_available));
                } else {
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
                    AdConfig.rateApp(getHostActivity());
                }
            } catch (Exception e) {
                Logger.warn(e);
            }
        }
    };
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == saveButton) {
                try {
                    deselectSticker();
                    hideAllViews(null);
                    AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", "Save");
                    // Sticker editing is turned off and the panels are hidden just before this
                    // line, so edit handles are not in the rendered frame.
                    new SaveImageTask().execute(mainFrameLayout);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    };
    /**
     * Save settings: quality 100 and format "png". The file name uses epoch seconds taken when the
     * activity object is built, so every save in this instance reuses one name. For example,
     * 1700000000123 ms gives the suffix 1700000000.
     */
    private int saveQuality = 100;
    private String saveFormat = "png";
    private String saveFileName = "Tattoo on MyPic_" +
            System.currentTimeMillis() / 1000;
    /**
     * Sticker Container
     */
    private ArrayList<View> stickerViews = new ArrayList<>();
    /**
     * Bridge from the tattoo preview dialog. A confirmed bitmap becomes a sticker, and a
     * color-wheel request opens the tattoo color picker, whose result goes back to previewDialog.
     */
    TattooCallback dialogListener = new TattooCallback() {
        @Override
        public void onImageConfirmed(Bitmap bitmap) {
            addSticker(bitmap);
        }

        @Override
        public void onColorWheelRequested() {
            showTattooColorPicker();
        }
    };
    /**
     * One color shared by both pickers. It is the starting color for the background and tattoo
     * dialogs, and whichever dialog is confirmed last overwrites it.
     */
    private int pickedColor = 0x80FFA86F;
    /**
     * Attached to the foreground view through MultiTouchListener. A finger going down on the
     * picture counts as a change and takes any sticker out of edit mode.
     */
    MultiTouchCallback touchCallback = new MultiTouchCallback() {
        @Override
        public void onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hasChanges = true;
                deselectSticker();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
            }
        }
    };
    /**
     * Scheduled from the request-222 result. It first removes any other pending copy of itself,
     * then retries the banner and start ads only when a network is present.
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
    /**
     * Internal-storage file name that every new foreground is written to. It is deleted and
     * rewritten on each load.
     */
    public String foregroundFileName = "forground.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Fullscreen is requested before setContentView. A failure here is reported and the
            // screen still builds.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Logger.report(getHostActivity(), "MainActivity Init", e);
        }

        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // Without an "image_uri" extra nothing is built and the activity finishes.
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey("image_uri")) {
            imagePath = getIntent().getExtras().getString("image_uri");
            Logger.log(logTag, "file_path::" + imagePath);
            AnalyticsTracker.trackScreen(getHostActivity(), "Dashboard");
            // This order matters. The image loader must exist before initViews builds the
            // adapters, and the adapters must exist before the load methods call setItems on them.
            initImageLoader();
            initViews();
            loadTattoos();
            loadBorders();
            loadStickers();
            loadBackgrounds();

            // Ads are requested only when a network is available. Otherwise retryRunnable may try
            // again later.
            if (AppUtils.isNetworkAvailable(getHostActivity())) {
                loadBannerAd();
                processAdOnStart();
            }

        } else {
            finish();
        }

    }

    // Obtains the shared image loader instance.
    private void initImageLoader() {
        // If getInstance throws, imageLoader stays null and the adapters below receive null.
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    // Binds the views, lists and listeners and loads the initial foreground image.
    private void initViews() {
        ((ImageView) findViewById(R.id.img_rate)).setOnClickListener(rateClickListener);
        // Binds every button and panel to its listener. Buttons that share a panel share one
        // listener, which tells them apart by identity.
        saveButton = (ImageView) findViewById(R.id.imagesave);
        saveButton.setOnClickListener(saveClickListener);

        textButton = (LinearLayout) findViewById(R.id.lay_main_add_text);
        textButton.setOnClickListener(textClickListener);

        tattoosButton = (LinearLayout) findViewById(R.id.lay_main_tatoos);
        tattoosButton.setOnClickListener(tattoosClickListener);

        closeTattoosButton = (ImageView) findViewById(R.id.img_close_tatoos);
        closeTattoosButton.setOnClickListener(tattoosClickListener);

        changeImageButton = (LinearLayout) findViewById(R.id.lay_main_change_image);
        changeImageButton.setOnClickListener(changeImageClickListener);

        cropButton = (LinearLayout) findViewById(R.id.lay_main_crop);
        cropButton.setOnClickListener(cropClickListener);

        eraserButton = (LinearLayout) findViewById(R.id.lay_main_eraser);
        eraserButton.setOnClickListener(eraserClickListener);

        flipButton = (LinearLayout) findViewById(R.id.lay_main_flip);
        flipButton.setOnClickListener(flipClickListener);

        rotateButton = (LinearLayout) findViewById(R.id.lay_main_rotate_image);
        rotateButton.setOnClickListener(rotateClickListener);

        tattoosLayout = (LinearLayout) findViewById(R.id.layout_tatoos);
        tattoosLayout.setVisibility(View.GONE);
        RecyclerView tattoosListView = (RecyclerView) findViewById(R.id.list_tatoos);
        tattoosListView.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Each item's tag holds its image path. A tattoo pick goes through loadSticker with
        // isSticker false, which opens the opacity preview dialog instead of adding the image
        // straight away.
        tattoosAdapter = new OutlineAdapter(getHostActivity(), imageLoader);
        tattoosListView.setAdapter(tattoosAdapter);
        tattoosAdapter.setOnItemClickListener(new OutlineAdapter.OutlineClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String tattooPath = (String) v.getTag();
                // Items with a null or empty tag are ignored.
                if (tattooPath != null && tattooPath.length() != 0) {
                    loadSticker(tattooPath, false);
                }
            }
        });

        magicBrushButton = (LinearLayout) findViewById(R.id.lay_main_magic_brush);
        magicBrushButton.setOnClickListener(brushClickListener);

        brushDeleteButton = (ImageView) findViewById(R.id.img_brush_delete);
        brushDeleteButton.setOnClickListener(brushClickListener);
        brushUndoButton = (ImageView) findViewById(R.id.img_brush_undo);
        brushUndoButton.setOnClickListener(brushClickListener);
        closeBrushButton = (ImageView) findViewById(R.id.img_close_brush);
        closeBrushButton.setOnClickListener(brushClickListener);

        brushLayout = (LinearLayout) findViewById(R.id.layout_brush);
        brushLayout.setVisibility(View.GONE);
        RecyclerView brushListView = (RecyclerView) findViewById(R.id.list_brush);
        brushListView.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        brushAdapter = new BrushAdapter(getHostActivity(), imageLoader);
        brushListView.setAdapter(brushAdapter);
        brushAdapter.setOnItemClickListener(new BrushAdapter.BrushClickListener() {
            @Override
            public void onItemClick(final int position, View v) {
                String brushPath = (String) v.getTag();
                if (brushPath != null && brushPath.length() != 0) {
                    // The brush is applied after a 500 ms delay on a Handler bound to the main
                    // thread, where the click arrives. The factory brush is chosen by click
                    // position; the tag path only decides whether the call happens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hasChanges = true;
                            magicBrushView.setMagicBrushRes(magicBrushFactory.getBrush(getHostActivity(), position));
                            // This turns drawing back on after hideAllViews disabled it when the
                            // panel opened.
                            magicBrushView.brushDisabled = false;
                        }
                    }, 500L);
                }
            }
        });
        // The factory is loaded here, before any brush click can read from it.
        magicBrushFactory = new MagicBrushFactory(getHostActivity()).load(getHostActivity());
        magicBrushView = (MagicBrushView) findViewById(R.id.magic_brush_view);

        stickerButton = (LinearLayout) findViewById(R.id.lay_main_sticker);
        stickerButton.setOnClickListener(stickerClickListener);

        closeStickerButton = (ImageView) findViewById(R.id.img_close_sticker);
        closeStickerButton.setOnClickListener(stickerClickListener);

        stickerLayout = (LinearLayout) findViewById(R.id.layout_sticker);
        stickerLayout.setVisibility(View.GONE);
        RecyclerView stickerListView = (RecyclerView) findViewById(R.id.list_sticker);
        stickerListView.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        stickersAdapter = new OutlineAdapter(getHostActivity(), imageLoader);
        stickerListView.setAdapter(stickersAdapter);
        stickersAdapter.setOnItemClickListener(new OutlineAdapter.OutlineClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String stickerPath = (String) v.getTag();
                if (stickerPath != null && stickerPath.length() != 0) {
                    // Stickers skip the preview dialog and are added straight to the container.
                    loadSticker(stickerPath, true);
                }
            }
        });

        outlineButton = (LinearLayout) findViewById(R.id.lay_main_outline);
        outlineButton.setOnClickListener(outlineClickListener);

        closeOutlineButton = (ImageView) findViewById(R.id.img_close_outline);
        closeOutlineButton.setOnClickListener(outlineClickListener);

        outlineLayout = (LinearLayout) findViewById(R.id.layout_outline);
        outlineLayout.setVisibility(View.GONE);
        RecyclerView outlineListView = (RecyclerView) findViewById(R.id.list_outline);
        outlineListView.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        outlineAdapter = new OutlineAdapter(getHostActivity(), imageLoader);
        outlineListView.setAdapter(outlineAdapter);
        outlineAdapter.setOnItemClickListener(new OutlineAdapter.OutlineClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String outlinePath = (String) v.getTag();
                if (outlinePath != null && outlinePath.length() != 0) {
                    // Outline picks replace the frame's foreground drawable; they do not add a
                    // view.
                    loadOutlineImage(outlinePath);
                }
            }
        });

        backgroundButton = (LinearLayout) findViewById(R.id.lay_main_bg_background);
        backgroundButton.setOnClickListener(backgroundClickListener);

        bgColorButton = (LinearLayout) findViewById(R.id.lay_main_bg_color);
        bgColorButton.setOnClickListener(bgColorClickListener);

        backgroundLayout = (LinearLayout) findViewById(R.id.layout_background);
        backgroundLayout.setVisibility(View.GONE);
        closeBackgroundButton = (ImageView) findViewById(R.id.img_close_background);
        closeBackgroundButton.setOnClickListener(backgroundClickListener);
        RecyclerView backgroundListView = (RecyclerView) findViewById(R.id.list_background);
        backgroundListView.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false));
        backgroundAdapter = new OutlineAdapter(getHostActivity(), imageLoader);
        backgroundListView.setAdapter(backgroundAdapter);
        backgroundAdapter.setOnItemClickListener(new OutlineAdapter.OutlineClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String backgroundPath = (String) v.getTag();
                if (backgroundPath != null && backgroundPath.length() != 0) {
                    // Background picks go through the same loader path as color backgrounds and
                    // land in backgroundImage.
                    loadBackgroundImage(backgroundPath);
                }
            }
        });

        stickerContainer = (RelativeLayout) findViewById(R.id.mContentStickerView);
        // Both the container and its tracking list start empty, so delete and add keep them
        // matched.
        stickerContainer.removeAllViews();
        stickerViews.clear();
        mainFrameLayout = (FrameLayout) findViewById(R.id.frameMainLayout);
        foregroundImage = (ImageView) findViewById(R.id.img_main_fg);
        backgroundImage = (ImageView) findViewById(R.id.img_main_bg);
        try {
            // Any previous foreground file is removed before the new decode is written under the
            // same name.
            deleteInternalFile(foregroundFileName);
            Bitmap captureBitmap = BitmapUtils.getInstance().decodeBitmap(getHostActivity(), imagePath, "png");
            if (captureBitmap != null) {
                loadForegroundImage("file:///" + saveBitmapToFile(captureBitmap, foregroundFileName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the single shared ProgressView. Showing creates it on first use and sets its
     * color each time. Hiding does nothing if it was never created. Any error is logged and never
     * thrown.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                try {
                    if (loadingView == null) {
                        loadingView = new ProgressView(getHostActivity());
                    }
                    loadingView.setColor(R.color.loader);
                    loadingView.show();
                } catch (Exception e) {
                    Logger.error(e);
                }
            } else {
                try {
                    if (loadingView != null) {
                        loadingView.dismiss();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Reads an asset as UTF-8 text. The buffer is sized from available() and filled with one read.
     * Returns null on IOException, and every caller checks for null or empty before parsing.
     */
    public String loadJSONFromAsset(String fileName) {
        String json;
        try (InputStream stream = getHostActivity().getAssets().open(fileName)) {
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    // Loads the outline (border) list from assets and the stored meta data.
    private void loadBorders() {
        // The asset list comes first, then stored meta data is added only when a network is
        // available and the stored "meta_data" string is not empty. For example, 10 asset borders
        // plus 5 meta entries give 15 items in that order. A non-JSON meta string throws
        // JSONException, which is caught, and the asset entries remain.
        String response = loadJSONFromAsset("border.json");
        if (response != null && response.length() > 0) {
            Logger.log(logTag, "loadBorder response:" + response);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> list = new Gson().fromJson(response, type);
            if (list != null && !list.isEmpty()) {
                Logger.log(logTag, "borderArrayList:" + list.size());
                borderList.addAll(list);
            }
        }
        if (AppUtils.isNetworkAvailable(getHostActivity()) && AppUtils.getString(getHostActivity(), "meta_data", "").length() != 0) {
            String metaData = AppUtils.getString(getHostActivity(), "meta_data", "");
            Logger.log(logTag, "meta_data:" + metaData);
            try {
                // isNull is true both for a missing "border" key and for a null value. In either
                // case the Gson parse is skipped.
                if (!new JSONObject(metaData).isNull("border")) {
                    MetaDataCategory category = new Gson().fromJson(metaData, MetaDataCategory.class);
                    if (category != null && category.bordersDatas != null && !category.bordersDatas.isEmpty()) {
                        Logger.log(logTag, "borderArrayList:" + category.bordersDatas.size());
                        borderList.addAll(category.bordersDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is given whatever was gathered, which may be an empty list if both sources
        // gave nothing.
        outlineAdapter.setItems(borderList);
    }

    // Loads the background list from assets and the stored meta data.
    private void loadBackgrounds() {
        // This is the only loader that clears its list first, so calling it again does not
        // duplicate entries.
        backgroundList.clear();
        String response = loadJSONFromAsset("background.json");
        if (response != null && response.length() > 0) {
            Logger.log(logTag, "loadBackgrounds response:" + response);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> list = new Gson().fromJson(response, type);
            if (list != null && !list.isEmpty()) {
                Logger.log(logTag, "backgroundArrayList:" + list.size());
                backgroundList.addAll(list);
            }
        }
        if (AppUtils.isNetworkAvailable(getHostActivity()) && AppUtils.getString(getHostActivity(), "meta_data", "").length() != 0) {
            String metaData = AppUtils.getString(getHostActivity(), "meta_data", "");
            Logger.log(logTag, "meta_data:" + metaData);
            try {
                // Gated on the "splash_bg" key, but the entries added are read from the
                // backgroundsDatas field of the parsed category.
                if (!new JSONObject(metaData).isNull("splash_bg")) {
                    MetaDataCategory category = new Gson().fromJson(metaData, MetaDataCategory.class);
                    if (category != null && category.backgroundsDatas != null && !category.backgroundsDatas.isEmpty()) {
                        Logger.log(logTag, "backgroundArrayList:" + category.backgroundsDatas.size());
                        backgroundList.addAll(category.backgroundsDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        backgroundAdapter.setItems(backgroundList);
    }

    /**
     * Removing the URI from both the memory and disk caches makes the loader fetch it again,
     * rather than reusing an earlier bitmap stored under the same URI.
     */
    private void loadOutlineImage(String uri) {
        Logger.log(logTag, "file_path:" + uri);
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
        // The loading callbacks run asynchronously. Start shows the spinner, and each of the three
        // ending callbacks hides it; only completion applies the bitmap.
        imageLoader.loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.log(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.log(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.log(logTag, "Image Loaded");
                showProgress(false);
                setOutlineBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * A FrameLayout draws its foreground drawable over all of its children, so the outline covers
     * the picture and the stickers. A null bitmap is ignored and does not mark a change.
     */
    private void setOutlineBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                hasChanges = true;
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                mainFrameLayout.setForeground(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Circle wheel with density 6. Live selection does nothing; only OK stores the color in
     * pickedColor and loads the string from AppUtils.getColorString as a background. Cancel just
     * closes the dialog.
     */
    private void showBackgroundColorPicker() {
        try {
            ColorDialogBuilder.with(getHostActivity()).setTitle(R.string.title_choose_color).initialColor(pickedColor)
                    .wheelType(ColorPickerView.WheelType.CIRCLE).density(6).setOnColorSelectedListener(new ColorSelectListener() {
                @Override
                public void onColorSelect(int color) {
                }
            }).setPositiveButton(R.string.btn_ok, new ColorOkListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                    dialog.dismiss();
                    pickedColor = selectedColor;
                    Logger.log("check", "in textcolor text" + pickedColor);
                    try {
                        loadBackgroundImage(AppUtils.getColorString(pickedColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same cache eviction and progress handling as loadOutlineImage, but the result goes
     * to backgroundImage.
     */
    private void loadBackgroundImage(String uri) {
        Logger.log(logTag, "file_path:" + uri);
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
        imageLoader.loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.log(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.log(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.log(logTag, "Image Loaded");
                showProgress(false);
                setBackgroundBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * Null bitmaps are ignored. A failure while setting the image shows a short toast instead of
     * throwing.
     */
    private void setBackgroundBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                hasChanges = true;
                backgroundImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getHostActivity(), R.string.msg_fail_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Mode 1 flips vertically, mode 2 horizontally; any other mode returns null.
    public Bitmap flipBitmap(Bitmap bitmap, int mode) {
        // The bitmap keeps its size. For a 400×300 image in mode 2, preScale(-1, 1) moves the
        // pixel at x = 0 to x = 399. Filtering is on, and a new bitmap is returned.
        Matrix matrix = new Matrix();
        if (mode == 1) {
            matrix.preScale(1.0F, -1.0F);
        } else {
            if (mode != 2) {
                return null;
            }
            matrix.preScale(-1.0F, 1.0F);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Dismisses the dialog if it is showing, then cancels it and drops the reference, so a later
     * call does nothing. Errors are only logged as warnings.
     */
    private void dismissAlertDialog() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            Logger.warn(e);
        }
    }

    /**
     * A denied request leads to onRequestPermissionsResult, which opens the gallery only if the
     * permission is now held.
     */
    public void changeImage() {
        if (hasStoragePermissions()) {
            openGallery();
        } else {
            requestStoragePermission(RequestCodes.PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, and a refused permission, are ignored here.
        if (requestCode == RequestCodes.PERMISSION_REQUEST && hasStoragePermissions()) {
            openGallery();
        }
    }

    /**
     * Asks whether to keep the edits. Save runs SaveImageTask, and discard finishes the activity
     * without setting a result. Any earlier dialog is closed first so only one is held.
     */
    public void showSaveChangesDialog() {
        try {
            dismissAlertDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getHostActivity()));
            builder.setTitle(R.string.save_changes);
            builder.setMessage(R.string.save_changes_msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.save));
                        new SaveImageTask().execute(mainFrameLayout);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AnalyticsTracker.trackEvent(getHostActivity(), "Google Play Store", "Dashboard", getString(R.string.discard));
                        getHostActivity().finish();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
            // Button colors are set after show(), because AlertDialog creates its buttons only
            // when it is shown and getButton returns null before that.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.bg_theme_system));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(getResources().getColor(R.color.txt_light_gray));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Each Back press closes at most one open panel, checked in this order: outline, sticker,
     * tattoos, background, brush. When none is open, changes bring up the save prompt; otherwise
     * the activity ends with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (outlineLayout.getVisibility() == View.VISIBLE) {
            outlineLayout.setVisibility(View.GONE);
        } else if (stickerLayout.getVisibility() == View.VISIBLE) {
            stickerLayout.setVisibility(View.GONE);
        } else if (tattoosLayout.getVisibility() == View.VISIBLE) {
            tattoosLayout.setVisibility(View.GONE);
        } else if (backgroundLayout.getVisibility() == View.VISIBLE) {
            backgroundLayout.setVisibility(View.GONE);
        } else if (brushLayout.getVisibility() == View.VISIBLE) {
            brushLayout.setVisibility(View.GONE);
            // Closing the brush panel by Back also stops drawing, the same as its close button
            // does.
            magicBrushView.brushDisabled = true;
        } else if (hasChanges) {
            deselectSticker();
            showSaveChangesDialog();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Same merge as loadBorders, but driven by the "tattoos" key and the tattoosDatas field. It is
     * called once, from onCreate.
     */
    private void loadTattoos() {
        String response = loadJSONFromAsset("tattoos.json");
        if (response != null && response.length() > 0) {
            Logger.log(logTag, "loadTattoos response:" + response);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> list = new Gson().fromJson(response, type);
            if (list != null && !list.isEmpty()) {
                Logger.log(logTag, "tattoosArrayList:" + list.size());
                tattoosList.addAll(list);
            }
        }
        if (AppUtils.isNetworkAvailable(getHostActivity()) && AppUtils.getString(getHostActivity(), "meta_data", "").length() != 0) {
            String metaData = AppUtils.getString(getHostActivity(), "meta_data", "");
            Logger.log(logTag, "meta_data:" + metaData);
            try {
                if (!new JSONObject(metaData).isNull("tattoos")) {
                    MetaDataCategory category = new Gson().fromJson(metaData, MetaDataCategory.class);
                    if (category != null && category.tattoosDatas != null && !category.tattoosDatas.isEmpty()) {
                        Logger.log(logTag, "tattoosArrayList:" + category.tattoosDatas.size());
                        tattoosList.addAll(category.tattoosDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        tattoosAdapter.setItems(tattoosList);
    }

    /**
     * Same merge as loadBorders, but driven by the "stickers" key and the stickersDatas field.
     */
    private void loadStickers() {
        String response = loadJSONFromAsset("stickers.json");
        if (response != null && response.length() > 0) {
            Logger.log(logTag, "loadstickers response:" + response);
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> list = new Gson().fromJson(response, type);
            if (list != null && !list.isEmpty()) {
                Logger.log(logTag, "stickersArrayList:" + list.size());
                stickersList.addAll(list);
            }
        }
        if (AppUtils.isNetworkAvailable(getHostActivity()) && AppUtils.getString(getHostActivity(), "meta_data", "").length() != 0) {
            String metaData = AppUtils.getString(getHostActivity(), "meta_data", "");
            Logger.log(logTag, "meta_data:" + metaData);
            try {
                if (!new JSONObject(metaData).isNull("stickers")) {
                    MetaDataCategory category = new Gson().fromJson(metaData, MetaDataCategory.class);
                    if (category != null && category.stickersDatas != null && !category.stickersDatas.isEmpty()) {
                        Logger.log(logTag, "stickersArrayList:" + category.stickersDatas.size());
                        stickersList.addAll(category.stickersDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stickersAdapter.setItems(stickersList);
    }

    /**
     * Fills the brush strip with twenty fixed asset paths. The list is cleared first so a repeat
     * call would not duplicate them.
     */
    private void loadBrushes() {
        try {
            brushList.clear();
            brushList.add("assets://MagicBrush/brush_w_a.png");
            brushList.add("assets://MagicBrush/brush_w_b.png");
            brushList.add("assets://MagicBrush/brush_w_c.png");
            brushList.add("assets://MagicBrush/brush_w_d.png");
            brushList.add("assets://MagicBrush/brush_w_e.png");
            brushList.add("assets://MagicBrush/brush_w_f.png");
            brushList.add("assets://MagicBrush/brush_w_g.png");
            brushList.add("assets://MagicBrush/brush_w_h.png");
            brushList.add("assets://MagicBrush/brush_a.png");
            brushList.add("assets://MagicBrush/brush_b.png");
            brushList.add("assets://MagicBrush/brush_c.png");
            brushList.add("assets://MagicBrush/brush_d.png");
            brushList.add("assets://MagicBrush/brush_e.png");
            brushList.add("assets://MagicBrush/brush_f.png");
            brushList.add("assets://MagicBrush/brush_g.png");
            brushList.add("assets://MagicBrush/brush_h.png");
            brushList.add("assets://MagicBrush/brush_i.png");
            brushList.add("assets://MagicBrush/brush_j.png");
            brushList.add("assets://MagicBrush/brush_k.png");
            brushList.add("assets://MagicBrush/brush_l.png");
            brushAdapter.setItems(brushList);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Hides every option panel except the given one; null hides all of them.
    public void hideAllViews(View view) {
        // Both branches disable the brush. With a panel given, every other visible panel is hidden
        // and the given one is left unchanged for its caller to toggle.
        if (view != null) {
            magicBrushView.brushDisabled = true;
            if (view != outlineLayout && outlineLayout.getVisibility() == View.VISIBLE) {
                outlineLayout.setVisibility(View.GONE);
            }
            if (view != stickerLayout && stickerLayout.getVisibility() == View.VISIBLE) {
                stickerLayout.setVisibility(View.GONE);
            }
            if (view != tattoosLayout && tattoosLayout.getVisibility() == View.VISIBLE) {
                tattoosLayout.setVisibility(View.GONE);
            }
            if (view != backgroundLayout && backgroundLayout.getVisibility() == View.VISIBLE) {
                backgroundLayout.setVisibility(View.GONE);
            }
            if (view != brushLayout && brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
        } else {
            magicBrushView.brushDisabled = true;
            if (outlineLayout.getVisibility() == View.VISIBLE) {
                outlineLayout.setVisibility(View.GONE);
            }
            if (stickerLayout.getVisibility() == View.VISIBLE) {
                stickerLayout.setVisibility(View.GONE);
            }
            if (tattoosLayout.getVisibility() == View.VISIBLE) {
                tattoosLayout.setVisibility(View.GONE);
            }
            if (backgroundLayout.getVisibility() == View.VISIBLE) {
                backgroundLayout.setVisibility(View.GONE);
            }
            if (brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps a bitmap in a new StickerView sized to fill the container and centered, tracks it, and
     * makes it the sticker in edit mode. A null bitmap does nothing. Deleting a sticker removes it
     * from both the list and the container.
     */
    public void addSticker(Bitmap stickerBitmap) {
        if (stickerBitmap != null) {
            try {
                hasChanges = true;
                final StickerView stickerView = new StickerView(this);
                stickerView.setBitmap(stickerBitmap);
                stickerView.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onDeleteClick() {
                        stickerViews.remove(stickerView);
                        stickerContainer.removeView(stickerView);
                    }

                    @Override
                    public void onEdit(StickerView editedView) {
                        // Hands edit mode from the previous sticker to the one being edited, so
                        // that only one shows edit handles.
                        currentSticker.setInEdit(false);
                        currentSticker = editedView;
                        hasChanges = true;
                        currentSticker.setInEdit(true);
                    }
                });
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                stickerContainer.addView(stickerView, layoutParams);
                stickerViews.add(stickerView);
                setCurrentSticker(stickerView);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Switches edit mode to the given sticker, turning it off on the previous one first.
     */
    private void setCurrentSticker(StickerView stickerView) {
        try {
            if (currentSticker != null) {
                currentSticker.setInEdit(false);
            }
            currentSticker = stickerView;
            stickerView.setInEdit(true);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Leaves edit mode on the currently selected sticker.
    public void deselectSticker() {
        // currentSticker is kept, so a later setCurrentSticker can still reset it.
        if (currentSticker != null) {
            currentSticker.setInEdit(false);
        }
    }

    /**
     * Unlike the other loaders, this one leaves the caches alone, so picking the same item again
     * may come straight from cache. isSticker decides whether the image is added at once or shown
     * in the tattoo preview.
     */
    public void loadSticker(String uri, final boolean isSticker) {
        Logger.log(logTag, "sticker_path:" + uri);
        imageLoader.loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showProgress(false);
                // A completed load with a null bitmap only hides the spinner.
                if (loadedImage != null) {
                    Logger.log(logTag, " photoImg.getHeight():" + loadedImage.getHeight());
                    Logger.log(logTag, "photoImg.getWidth():" + loadedImage.getWidth());
                    if (isSticker) {
                        addSticker(loadedImage);
                    } else {
                        showTattooDialog(loadedImage);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showProgress(false);
            }
        });
    }

    /**
     * Flower wheel with density 12. OK stores the color and tints the open tattoo preview dialog,
     * if there is one; it does not change the background.
     */
    private void showTattooColorPicker() {
        try {
            ColorDialogBuilder.with(getHostActivity()).setTitle(R.string.title_choose_color).initialColor(pickedColor)
                    .wheelType(ColorPickerView.WheelType.FLOWER).density(12).setOnColorSelectedListener(new ColorSelectListener() {
                @Override
                public void onColorSelect(int color) {
                }
            }).setPositiveButton(R.string.btn_ok, new ColorOkListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                    dialog.dismiss();
                    pickedColor = selectedColor;
                    if (previewDialog != null) {
                        previewDialog.applyColorFilter(selectedColor);
                    }
                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces previewDialog with a dialog that cannot be cancelled by Back. It reports back
     * through dialogListener, either by confirming a bitmap or by asking for the color wheel.
     */
    public void showTattooDialog(Bitmap bitmap) {
        try {
            previewDialog = new TattooOpacityDialog(this, bitmap, dialogListener);
            previewDialog.setCancelable(false);
            previewDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the internal foreground file. The cache is evicted because every foreground reuses the
     * same file URI, and without this the old picture could come back from cache.
     */
    private void loadForegroundImage(String uri) {
        Logger.log(logTag, "file_path:" + uri);
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
        imageLoader.loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.log(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.log(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.log(logTag, "Image Loaded");
                showProgress(false);
                setForegroundBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    private void setForegroundBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // The first foreground, loaded from onCreate, finds currentBitmap null and leaves
            // hasChanges false. Every later foreground, from crop, eraser or gallery, sets it to
            // true.
            hasChanges |= currentBitmap != null;
            currentBitmap = bitmap;
            foregroundImage.setImageBitmap(currentBitmap);
            // A new MultiTouchListener is attached for each foreground that is shown.
            foregroundImage.setOnTouchListener(new MultiTouchListener(touchCallback));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The spinner shown by openGallery or a loader is hidden on any return, whatever the
        // request code.
        showProgress(false);
        if (requestCode == 444) {
            // The text screen must return RESULT_OK with a non-empty "text_path". The file is
            // decoded and added as a sticker.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
                String textPath = data.getStringExtra("text_path");
                if (textPath != null && textPath.length() != 0) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(textPath);
                        if (bitmap != null) {
                            Logger.log(logTag, "decodeFile getHeight is " + bitmap.getHeight());
                            Logger.log(logTag, "decodeFile getHeight is " + bitmap.getWidth());
                            hasChanges = true;
                            addSticker(bitmap);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        } else if (requestCode == 292) {
            // Any OK result reaches loadPickedImage, even when no path could be resolved from the
            // returned URI. In that case the previous pickedFile is used, or a toast is shown if
            // there is none.
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    Logger.log(logTag, "tmp_fileUri : " + uri.getPath());
                    String selectedImagePath = FileUtils.getPath(getHostActivity(), uri);
                    if (selectedImagePath != null && selectedImagePath.length() != 0) {
                        Logger.log(logTag, "selectedImagePath : " + selectedImagePath);
                        pickedFile = new File(selectedImagePath);
                        Logger.log(logTag, "fileUri : " + pickedFile.getAbsolutePath());
                    }
                }
                loadPickedImage();
            }
        } else if (requestCode == 393) {
            // A cropped image replaces the foreground through the usual pipeline: delete, decode,
            // write, then reload.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("cropp_path")) {
                String croppedPath = data.getStringExtra("cropp_path");
                if (croppedPath != null && croppedPath.length() != 0) {
                    Logger.log(logTag, "cropp_path::" + croppedPath);
                    try {
                        deleteInternalFile(foregroundFileName);
                        Bitmap bitmap = BitmapUtils.getInstance().decodeBitmap(getHostActivity(), croppedPath, "png");
                        if (bitmap != null) {
                            loadForegroundImage("file:///" + saveBitmapToFile(bitmap, foregroundFileName));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 888) {
            // The eraser result follows the same pipeline as crop, using the "erase_path" extra.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("erase_path")) {
                String erasedPath = data.getStringExtra("erase_path");
                if (erasedPath != null && erasedPath.length() != 0) {
                    Logger.log(logTag, "erase_path::" + erasedPath);
                    try {
                        deleteInternalFile(foregroundFileName);
                        Bitmap bitmap = BitmapUtils.getInstance().decodeBitmap(getHostActivity(), erasedPath, "png");
                        if (bitmap != null) {
                            loadForegroundImage("file:///" + saveBitmapToFile(bitmap, foregroundFileName));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 666) {
            // When the share screen returns OK, this editor is closed as well.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == AdConfig.EXTERNAL_PAGE) {
            processAd();
        } else if (requestCode == 222) {
            // Any pending retry is removed before scheduling, so only one runs, one second later.
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 1000L);
        }
    }

    @Override
    public void onDestroy() {
        // The pending ad retry is dropped so it cannot run after the activity is destroyed.
        handler.removeCallbacks(retryRunnable);
        super.onDestroy();
    }

    /**
     * Requests any image type through ACTION_GET_CONTENT with request code 292. The spinner shown
     * here is hidden in onActivityResult.
     */
    public void openGallery() {
        try {
            showProgress(true);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 292);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Switches the source path to the picked file, so later crop and eraser screens receive it.
     * The file is then loaded through the foreground pipeline. A missing file shows a toast and
     * changes nothing.
     */
    public void loadPickedImage() {
        if (pickedFile != null && pickedFile.exists()) {
            imagePath = pickedFile.getAbsolutePath();
            Logger.log(logTag, "file_path::" + imagePath);
            try {
                deleteInternalFile(foregroundFileName);
                Bitmap bitmap = BitmapUtils.getInstance().decodeBitmap(getHostActivity(), imagePath, "png");
                if (bitmap != null) {
                    loadForegroundImage("file:///" + saveBitmapToFile(bitmap, foregroundFileName));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            messageHelper.showToast(getHostActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }

    /**
     * Deletes a file in internal storage if it exists. The result of delete() is ignored.
     */
    private void deleteInternalFile(String fileName) {
        try {
            File file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a PNG into internal storage; PNG is lossless, so the quality of 100 has
     * no effect. The absolute path is returned even when the write failed, and a media scan is
     * requested for it.
     */
    private String saveBitmapToFile(Bitmap bitmap, String fileName) {
        File file = new File(getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppUtils.scanMediaFile(getHostActivity(), file);
        Logger.log(logTag, "save_path:" + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * Saves the edited frame. onPreExecute and onPostExecute run on the main thread around
     * doInBackground, which renders the layout and writes the file with the save settings. A
     * non-empty result opens the share screen with request code 666.
     */
    private class SaveImageTask extends AsyncTask<FrameLayout, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(FrameLayout... layouts) {
            String savedPath = null;
            try {
                Bitmap bitmap = AppUtils.getBitmapFromView(layouts[0]);
                if (bitmap != null) {
                    // savedPath stays null if rendering returns no bitmap or any step throws; the
                    // exception is reported.
                    savedPath = AppUtils.saveBitmap(getHostActivity(), bitmap, saveFileName, saveQuality, saveFormat);
                }
            } catch (Exception e) {
                Logger.report(getHostActivity(), "SaveFilesTask", e);
            }
            return savedPath;
        }

        @Override
        protected void onPostExecute(String savedPath) {
            super.onPostExecute(savedPath);
            try {
                showProgress(false);
                // The change flag is cleared whether or not a path came back, so a failed save
                // leaves Back without a prompt.
                hasChanges = false;
                if (savedPath != null && savedPath.length() != 0) {
                    Intent intent = new Intent(getHostActivity(), ShareActivity.class);
                    intent.putExtra("image_uri", savedPath);
                    // "from_main" tells the share screen it was opened from here. Its OK result,
                    // under code 666, closes this activity.
                    intent.putExtra("from_main", true);
                    startActivityWithAd(getHostActivity(), intent, 666);
                }
            } catch (Exception e) {
                Toast.makeText(getHostActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
                Logger.error(e);
            }
        }
    }
}
