/*
 * An Android screen where the user styles one preview text and returns it as an image. The text
 * comes back from EditTextDialogActivity. The font comes from files under the assets "Fonts"
 * folder, and the color from a color wheel dialog. A texture comes from a URI list merged from an
 * asset JSON file and a stored meta_data string; it is loaded through the shared ImageLoader and
 * painted as a bitmap shader. Bold or italic is set from a list dialog, and size from a seek bar.
 * Color and texture share the TextView paint's single shader slot, so whichever was applied last
 * is what shows. On apply, the frame holding the text is rendered to a PNG in internal storage and
 * its path is returned as the "text_path" result extra.
 */
package com.valratro.fivexdesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.objects.MetaDataCategory;
import com.android.progressview.ProgressView;
import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.colorpicker.ColorPickerView;
import com.valratro.fivexdesigns.colorpicker.ColorSelectListener;
import com.valratro.fivexdesigns.colordialog.ColorDialogBuilder;
import com.valratro.fivexdesigns.colordialog.ColorOkListener;
import com.valratro.fivexdesigns.adapters.FontFaceAdapter;
import com.valratro.fivexdesigns.adapters.OutlineAdapter;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler, dialogHelper and ad helpers used below are not declared here and come from
 * BaseAdActivity.
 */
public class TextActivity extends BaseAdActivity {

    /**
     * Used as the log tag for every Logger.debug call in this class.
     */
    private String className = getClass().getSimpleName();
    private FrameLayout textLayout;
    private ImageView applyButton;
    ImageLoader imageLoader;
    //-----------------------------------------------------------------------------
    private TextView demoTextView;
    //-----------------------------------------------------------------------------
    private LinearLayout fontFaceLayout, textureLayout;
    /**
     * All five toolbar buttons share menuClickListener, which tells them apart by comparing view
     * references.
     */
    private LinearLayout addEditTextButton,fontFaceButton,fontColorButton,fontTextureButton,fontStyleButton;
    //-----------------------------------------------------------------------------
    private FontFaceAdapter fontFaceAdapter;
    /**
     * Built with the shared imageLoader, so it can only be created after initImageLoader has run.
     */
    private OutlineAdapter textureAdapter;
    //-----------------------------------------------------------------------------
    private ImageView closeFontFaceButton, closeTextureButton;
    //-----------------------------------------------------------------------------
    private int textSize = 42;
    //-----------------------------------------------------------------------------
    private ArrayList<String> fontNames = new ArrayList<String>();
    /**
     * Filled once in onCreate: asset texture entries first, then any from meta_data, and then
     * handed to textureAdapter.
     */
    private ArrayList<String> textureNames = new ArrayList<String>();
    //-----------------------------------------------------------------------------
    //save small image to file for pass to other activity
    File textFile;
    /**
     * Created lazily on the first showProgress(true) and reused after that.
     */
    ProgressView progressView;
    /**
     * Holds the current font style dialog so that opening a new one can dismiss and drop the
     * previous one.
     */
    private AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the fullscreen flag fails, the error is only logged and setup carries on.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (Exception exc){
            Logger.report(getHostActivity(),"TextActivity Init",exc);
        }
        setContentView(R.layout.activity_text);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().hide();
        }
        AnalyticsTracker.trackScreen(getHostActivity(), "TextView");

        // Must run before textureAdapter is built and before any texture is loaded, because both
        // use imageLoader.
        initImageLoader();
        ((ImageView) findViewById(R.id.img_rate)).setOnClickListener(rateClickListener);
        //---------------------------------------------------------------------------------------------
        applyButton = (ImageView) findViewById(R.id.img_applay);
        applyButton.setOnClickListener(menuClickListener);

        textLayout = (FrameLayout) findViewById(R.id.frm_txt_view_layout);
        //---------------------------------------------------------------------------------------------
        //demo text view initialised
        demoTextView = (TextView) findViewById(R.id.txt_demo_view);
        //---------------------------------------------------------------------------------------------
        //initialise with ids of Font Editing Icons Layout
        addEditTextButton = (LinearLayout)findViewById(R.id.lay_main_add_edit_text);
        fontFaceButton = (LinearLayout)findViewById(R.id.lay_main_font_face);
        fontColorButton = (LinearLayout)findViewById(R.id.lay_main_font_color);
        fontTextureButton= (LinearLayout)findViewById(R.id.lay_main_font_texture);
        fontStyleButton= (LinearLayout)findViewById(R.id.lay_main_font_style);
        //---------------------------------------------------------------------------------------------
        //Editing text Button Click
        addEditTextButton.setOnClickListener(menuClickListener);
        fontFaceButton.setOnClickListener(menuClickListener);
        fontColorButton.setOnClickListener(menuClickListener);
        fontTextureButton.setOnClickListener(menuClickListener);
        fontStyleButton.setOnClickListener(menuClickListener);
        //---------------------------------------------------------------------------------------------
        /**
         * font face initialisation
         * **/
        try {
            fontNames.clear();
            // The names come back relative to the folder, which is why the click handler prefixes
            // "Fonts/". An IOException leaves fontNames empty, so the list shows nothing.
            String[] list = getAssets().list("Fonts");
            Collections.addAll(fontNames, list);
        } catch (IOException e) {
            e.printStackTrace();
        }
        /**
         * close button for font face
         * **/
        closeFontFaceButton = (ImageView) findViewById(R.id.img_close_fontface);
        closeFontFaceButton.setOnClickListener(menuClickListener);
        /**
         * layout for font face selection
         * **/
        fontFaceLayout = (LinearLayout)findViewById(R.id.layout_fontface);
        fontFaceLayout.setVisibility(View.GONE);
        /**
         * initialise recycler view for font face
         * **/
        RecyclerView fontFaceList= (RecyclerView)findViewById(R.id.list_font_face);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity(),LinearLayoutManager.HORIZONTAL, false);
        fontFaceList.setLayoutManager(layoutManager);
        fontFaceAdapter = new FontFaceAdapter(getHostActivity());
        fontFaceList.setAdapter(fontFaceAdapter);
        fontFaceAdapter.setOnItemClickListener(new FontFaceAdapter.FontFaceClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The clicked item's tag is taken as the font file name. A null or empty tag is
                // ignored.
                String s = (String) v.getTag();
                if (s != null && s.length() != 0) {
                    try {
                        // A bad or unreadable font throws here; the exception is caught and the
                        // current typeface stays.
                        Typeface typeface = Typeface.createFromAsset(getHostActivity().getAssets(), "Fonts/" + s);
                        demoTextView.setTypeface(typeface);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        // The listener is registered before the items are set, so every row built from this list
        // has the same handler.
        fontFaceAdapter.setItems(fontNames);
        //---------------------------------------------------------------------------------------------
        /**
         * load texture for design on text
         */
        /**
         * close button for texture
         * **/
        closeTextureButton = (ImageView) findViewById(R.id.img_close_texture);
        closeTextureButton.setOnClickListener(menuClickListener);
        /**
         * layout for texture selection
         * **/
        textureLayout = (LinearLayout)findViewById(R.id.layout_texture);
        textureLayout.setVisibility(View.GONE);
        /**
         * initialise recycler view for texture
         * **/
        RecyclerView textureList = (RecyclerView) findViewById(R.id.list_texture);
        LinearLayoutManager textureLayoutManager = new LinearLayoutManager(getHostActivity(), LinearLayoutManager.HORIZONTAL, false);
        textureList.setLayoutManager(textureLayoutManager);
        textureAdapter = new OutlineAdapter(getHostActivity(),imageLoader);
        textureList.setAdapter(textureAdapter);

        textureAdapter.setOnItemClickListener(new OutlineAdapter.OutlineClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The tag is taken as an image URI for ImageLoader. Empty tags are skipped.
                String s = (String) v.getTag();
                if (s != null && s.length() != 0) {
                    applyTexture(s);
                }
            }
        });
        //---------------------------------------------------------------------------------------------
        SeekBar textSizeSeekBar = (SeekBar) findViewById(R.id.seek_bar_text_size);
        textSizeSeekBar.setOnSeekBarChangeListener(textSizeListener);
        //---------------------------------------------------------------------------------------------
        loadTextureNames();
        // Ads are requested only when online. Later attempts go through retryRunnable after
        // request code 222 returns.
        if(AppUtils.isNetworkAvailable(getHostActivity())) {
            loadBannerAd();
            processAdOnStart();
        }
    }
    /**
     * The URI is evicted from both the memory and disk caches first, so each pick fetches the
     * image again. The progress view is shown on start and hidden on failure, cancel and
     * completion. The shader is applied only on completion.
     */
    private void applyTexture(String filePath) {
        Logger.debug(className,"file_path:"+filePath);
        MemoryCacheUtils.removeFromCache(filePath, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(filePath, imageLoader.getDiskCache());
        imageLoader.loadImage(filePath, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Logger.debug(className,"onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.debug(className,"onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Logger.debug(className,"Image Loaded");
                showProgress(false);
                applyBitmapShader(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.debug(className,"onLoadingCancelled");
                showProgress(false);
            }
        });
    }
    /**
     * apply bitmap shader for design or texture in fonts
     */
    private void applyBitmapShader(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                // REPEAT on both axes tiles the bitmap across the glyphs. Any earlier shader,
                // including the color gradient, is replaced.
                BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                demoTextView.getPaint().setShader(bitmapShader);
                demoTextView.invalidate();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * apply color array for gradient on fonts
     */
    public void applyColorGradient(int color) {
        try {
            // Both stops hold the same color, so the fill is effectively solid. The y range is
            // tied to textSize: at 42 it runs from 63 to 84, and CLAMP extends the end colors
            // outside it. A later texture pick replaces this shader.
            LinearGradient linearGradient = new LinearGradient(0, (float) (textSize * 1.5), 0, (float) (textSize * 2),
                    new int[]{color, color},
                    new float[]{0, 1},
                    Shader.TileMode.CLAMP);
            demoTextView.getPaint().setShader(linearGradient);
            // Stroke width is set on the shared paint and stays there after later texture picks.
            demoTextView.getPaint().setStrokeWidth(5);
            demoTextView.invalidate();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    //-------------------------------------------------------------------------------------------
    SeekBar.OnSeekBarChangeListener textSizeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Matching on the view id would let this listener serve other seek bars as well.
            switch (seekBar.getId()) {
                case R.id.seek_bar_text_size:
                    // The raw progress becomes the size in scaled pixels; for example, progress 30
                    // gives 30sp and 0 gives 0. The stored value also moves the gradient range
                    // used by later color picks.
                    textSize = progress;
                    demoTextView.setTextSize(textSize);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    //-------------------------------------------------------------------------------------------
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If storage permission is missing, the request is made and this tap is dropped. The
            // user must tap again after granting.
            boolean isNoPermission =false;
            if(!hasStoragePermissions()){
                isNoPermission = true;
                requestStoragePermission(RequestCodes.STORAGE_PERMISSION);
            }
            if(!isNoPermission) {
                if (view == applyButton) {
                    try {
                        // The file name is fixed, so each apply overwrites the previous image in
                        // the app's internal files directory. textFile must be set here before
                        // saveTextImage uses it.
                        textFile = new File(getFilesDir(), "Text_1.png");
                        Intent resultIntent = new Intent();
                        // If writing fails, saveTextImage returns null, and the result still goes
                        // out as RESULT_OK with a null path.
                        resultIntent.putExtra("text_path",saveTextImage());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (view == addEditTextButton) {
                    // Passing null closes both selection panels before leaving for the editor.
                    hideAllViews(null);
                    try {
                        Intent intent = new Intent(getHostActivity(),EditTextDialogActivity.class);
                        intent.putExtra("edit_text", demoTextView.getText().toString());
                        // Request code 555 is the one onActivityResult checks to read the edited
                        // text back.
                        startActivityWithAd(getHostActivity(),intent, 555);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (view == fontFaceButton) {
                    processAd();
                    // Passing the font panel hides only the texture panel, and then the font panel
                    // is shown.
                    hideAllViews(fontFaceLayout);
                    fontFaceLayout.setVisibility(View.VISIBLE);
                } else if (view == closeFontFaceButton) {
                    // Closing is a no-op when the panel is already hidden.
                    if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                        fontFaceLayout.setVisibility(View.GONE);
                    }
                } else if (view == fontColorButton) {
                    processAd();
                    hideAllViews(null);
                    showColorDialog();
                } else if (view == fontTextureButton) {
                    processAd();
                    // Mirrors the font case: the font panel closes and the texture panel opens.
                    hideAllViews(textureLayout);
                    textureLayout.setVisibility(View.VISIBLE);
                } else if (view == closeTextureButton) {
                    if (textureLayout.getVisibility() == View.VISIBLE) {
                        textureLayout.setVisibility(View.GONE);
                    }
                } else if(view == fontStyleButton){
                    processAd();
                    hideAllViews(null);
                    showFontStyleDialog();
                }
            }
        }
    };

    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // When offline, only a toast is shown and no analytics event or rating flow
                // starts.
                if (!AppUtils.isNetworkAvailable(getHostActivity())) {
                    dialogHelper.showToast(getHostActivity(), getString(R.string.connection_not_available));
                } else {
                    AnalyticsTracker.trackEvent(getHostActivity(),"Google Play Store","Dashboard",getString(R.string.btn_rate_us));
                    AdConfig.rateApp(getHostActivity());
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    };
    /**
     * Clears its own pending posts first, so at most one retry stays queued. Ads load only if the
     * network is back.
     */
    Runnable retryRunnable=new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(retryRunnable);
            if(AppUtils.isNetworkAvailable(getHostActivity())){
                loadBannerAd();
                processAdOnStart();
            }
        }
    };
    /**
     * An ARGB value whose alpha byte 0x80 makes the first dialog color about half transparent. It
     * is overwritten by each confirmed pick, so the dialog reopens on the last choice.
     */
    private int textColor= 0x80FFA86F;

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        }catch (Exception e){
            Logger.error(e);
        }
    }

    /**
     * Any failure while showing or dismissing is logged and swallowed, so a progress error never
     * breaks image loading.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if(progressView == null) {
                    progressView = new ProgressView(getHostActivity());
                }
                // The resource id is passed as is, not a resolved color value.
                progressView.setColor(R.color.loader);
                progressView.show();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        }catch (Exception e){
            try{
                Logger.error(e);
            }catch (Exception exc){
                Logger.error(exc);
            }
        }
    }
    /**
     * Returns the whole asset decoded as UTF-8, or null if it cannot be opened or read. The stream
     * is closed by try-with-resources.
     */
    public String readAssetFile(String fileName){
        String json = null;
        try (InputStream is = getHostActivity().getAssets().open(fileName)) {
            // The buffer size is taken from available(), which treats it as the full asset length,
            // and a single read fills it.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
    /**
     * Merges texture URIs from two sources into textureNames and always finishes by handing the
     * list to textureAdapter, even when it is empty.
     */
    private void loadTextureNames() {
        String content = readAssetFile("texture.json");
        if(content != null && content.length()>0) {
            Logger.debug(className,"loadtexture response:" + content);
            // TypeToken keeps the generic element type, so Gson builds an ArrayList<String>
            // instead of a raw list.
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            ArrayList<String> textureArrayList = gson.fromJson(content, listType);
            if (textureArrayList != null && !textureArrayList.isEmpty()) {
                Logger.debug(className,"textureArrayList:" + textureArrayList.size());
                textureNames.addAll(textureArrayList);
            }
        }
        // The stored meta_data string (default empty) is used only when online and non-empty.
        // Offline, only asset textures are listed.
        if(AppUtils.isNetworkAvailable(getHostActivity()) && AppUtils.getString(getHostActivity(),"meta_data","").length() != 0){
            String metaData = AppUtils.getString(getHostActivity(),"meta_data","");
            Logger.debug(className,"meta_data:"+metaData);
            try {
                JSONObject responseJsonObject = new JSONObject(metaData);
                // The JSON is checked for a non-null "texture" key before Gson maps the same
                // string into MetaDataCategory. Its textureDatas entries are appended after the
                // asset ones, and duplicates are kept.
                if(!responseJsonObject.isNull("texture")) {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    MetaDataCategory metaDataCategory = gson.fromJson(metaData, MetaDataCategory.class);
                    if (metaDataCategory != null && metaDataCategory.textureDatas != null && !metaDataCategory.textureDatas.isEmpty()) {
                        Logger.debug(className, "textureArrayList:" + metaDataCategory.textureDatas.size());
                        textureNames.addAll(metaDataCategory.textureDatas);
                    }
                }
            }catch (JSONException je){
                je.printStackTrace();
            }
        }
        textureAdapter.setItems(textureNames);
    }

    //-------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every returning activity first hides any progress view and helper dialog, whatever
            // its request code.
            showProgress(false);
            dialogHelper.dismissDialog();
        } catch (Exception e) {
            Logger.error(e);
        }
        if(requestCode == 555){
            // The edited text arrives under "edttext_path". A missing, null or empty value leaves
            // the current preview text unchanged.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("edttext_path")) {
                String edtTxt = data.getStringExtra("edttext_path");
                if (edtTxt != null && edtTxt.length() != 0) {
                    try {
                        demoTextView.setText(edtTxt);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        }else if(requestCode == AdConfig.EXTERNAL_PAGE){
            // Coming back from an external page continues the ad flow.
            processAd();
        }else if(requestCode==222){
            // The retry is scheduled 1000 ms later. Removing pending posts first keeps repeated
            // results from stacking retries.
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 1000);
        }
    }

    @Override
    public void onDestroy() {
        // Pending retries are dropped here so loadBannerAd cannot run after the activity is
        // destroyed.
        handler.removeCallbacks(retryRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the font panel first, then the texture panel. Only when both are hidden does
        // it leave with RESULT_CANCELED.
        if (fontFaceLayout.getVisibility() == View.VISIBLE) {
            fontFaceLayout.setVisibility(View.GONE);
        } else if (textureLayout.getVisibility() == View.VISIBLE) {
            textureLayout.setVisibility(View.GONE);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Live wheel changes are ignored; only the OK button applies a color, through
     * applyColorGradient. Cancel keeps both the text and textColor unchanged.
     */
    private void showColorDialog() {
        try {
            ColorDialogBuilder.with(getHostActivity())
                    .setTitle(R.string.title_choose_color)
                    .initialColor(textColor)
                    .wheelType(ColorPickerView.WheelType.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new ColorSelectListener() {
                        @Override
                        public void onColorSelect(int selectedColor) {
                        }
                    })
                    .setPositiveButton(R.string.btn_ok, new ColorOkListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors) {
                            dialog.dismiss();
                            // Stored before applying so that the next dialog opens on this color.
                            textColor = lastSelectedColor;
                            Logger.debug("check", "in textcolor text" + textColor);
                            try {
                                applyColorGradient(textColor);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Dismisses the dialog if it is showing, then cancels it and clears the reference; with no
     * dialog it does nothing. Errors are only logged.
     */
    private void dismissFontStyleDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
    private void showFontStyleDialog(){
        try {
            // Closes any earlier style dialog first, so only one is referenced at a time.
            dismissFontStyleDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    AppUtils.getDialogContext(getHostActivity()));
            builder.setTitle(R.string.title_font_style);
            builder.setCancelable(true);
            builder.setItems(R.array.FontStyle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    // Indices 1, 2 and 3 are taken as bold, italic and bold-italic on the current
                    // family. Any other index, including 0, goes to the normal branch.
                    if(position == 3) {
                        demoTextView.setTypeface(demoTextView.getTypeface(), Typeface.BOLD_ITALIC);
                        demoTextView.invalidate();
                    }else if(position == 2) {
                        demoTextView.setTypeface(demoTextView.getTypeface(), Typeface.ITALIC);
                        demoTextView.invalidate();
                    }else if(position == 1) {
                        demoTextView.setTypeface(demoTextView.getTypeface(), Typeface.BOLD);
                        demoTextView.invalidate();
                    }else{
                        // Typeface.create with NORMAL builds a plain variant of the current
                        // family, which clears an earlier bold or italic before it is set.
                        demoTextView.setTypeface(Typeface.create(demoTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                        demoTextView.invalidate();
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
        }catch (Exception e){
            Logger.error(e);
        }
    }
    //-------------------------------------------------------------------------------------
    //Save text layout as PNG and return its file path
    private String saveTextImage() {
        // Turns on the drawing cache, lays the frame out at its measured size, and compresses the
        // cached bitmap to PNG; quality 100 has no effect on lossless PNG. It returns the absolute
        // path, or null if the write fails. textFile must be set before the call.
        textLayout.setDrawingCacheEnabled(true);
        textLayout.layout(0, 0, textLayout.getMeasuredWidth(), textLayout.getMeasuredHeight());
        Bitmap bmCache = textLayout.getDrawingCache(true);
        try (FileOutputStream out = new FileOutputStream(textFile)) {
            bmCache.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
        // The saved file is registered with the media scanner before its path is returned.
        AppUtils.scanMediaFile(getHostActivity(),textFile);
        Logger.debug(className,"text_path:"+textFile.getAbsolutePath());
        return textFile.getAbsolutePath();
    }
    //-------------------------------------------------------------------------------------
    public void hideAllViews(View v){
        if(v != null){
            if(v!=fontFaceLayout) {
                if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                    fontFaceLayout.setVisibility(View.GONE);
                }
            }
            if(v!=textureLayout){
                if(textureLayout.getVisibility() == View.VISIBLE){
                    textureLayout.setVisibility(View.GONE);
                }
            }
        }else{
            if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                fontFaceLayout.setVisibility(View.GONE);
            }
            if(textureLayout.getVisibility() == View.VISIBLE){
                textureLayout.setVisibility(View.GONE);
            }
        }
    }
}
