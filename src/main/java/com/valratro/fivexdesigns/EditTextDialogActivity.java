/*
 * Shows a text-entry dialog over a transparent, full-screen window and hands the typed text back
 * to the caller. onCreate reads any starting text from the "edit_text" extra into initialText
 * before showEditTextDialog builds the dialog, because the EditText is filled from that field. OK
 * puts the text under "edttext_path" with RESULT_OK. Every way the dialog closes runs its dismiss
 * listener, which finishes the activity, so Cancel leaves the default canceled result. The dialog
 * is kept in a field so dismissDialog can tear it down before a rebuild and in onDestroy.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.analytics.AnalyticsTracker;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;

public class EditTextDialogActivity extends BaseAdActivity {

    /**
     * The only dialog this activity shows; null before the first build and after dismissDialog.
     */
    private AlertDialog dialog;
    /**
     * Starting text for the field; stays empty when the caller passes no "edit_text" extra.
     */
    String initialText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If going full screen fails, the error is reported and the screen still opens.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Logger.report(getHostActivity(), "EditTextDialogActivity Init", e);
        }
        setContentView(R.layout.activity_edit_text_dialog);
        // A transparent, full-size window means only the dialog is visible over whatever lies
        // beneath.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        AnalyticsTracker.trackScreen(getHostActivity(), "Edit TextView");

        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("edit_text")) {
            initialText = getIntent().getExtras().getString("edit_text");
        }
        showEditTextDialog();
        // Ads are processed only when a network is available.
        if (AppUtils.isNetworkAvailable(getHostActivity())) {
            processAdOnStart();
        }
    }

    /**
     * Dismisses a showing dialog, cancels it and drops the reference. Errors are logged rather
     * than thrown, so this can run during teardown.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void showEditTextDialog() {
        try {
            // Clears any earlier dialog so that at most one is ever held in the field.
            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getHostActivity()));
            builder.setTitle(R.string.title_enter_text);
            // Back presses and outside taps can't close it; only the two buttons can.
            builder.setCancelable(false);
            View view = getLayoutInflater().inflate(R.layout.dialog_edit_comment, null);
            builder.setView(view);
            final EditText editText = (EditText) view.findViewById(R.id.edt_comment);
            editText.append(initialText);

            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String text = editText.getText().toString();
                        Intent intent = new Intent();
                        intent.putExtra("edttext_path", text);
                        setResult(Activity.RESULT_OK, intent);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes without calling setResult, so the caller sees the default canceled
                    // result.
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            });
            // The single exit point: OK, Cancel and dismissDialog all end here and finish the
            // activity.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog = builder.create();
            dialog.show();
            // Buttons are colored only after show(), because AlertDialog creates them then and
            // getButton would return null before that.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the dialog before the activity goes so its window is not leaked.
        dismissDialog();
        super.onDestroy();
    }
}
