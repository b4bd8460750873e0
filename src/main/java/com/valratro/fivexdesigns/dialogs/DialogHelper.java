/*
 * Builds and shows the app's alert dialogs and toasts. There are three prompts: a storage
 * permission prompt that opens this app's system settings page, a generic prompt that opens device
 * settings, and an app update prompt. Each show method first dismisses whatever dialog this helper
 * still holds, then stores the new one in the single dialog field, so one helper tracks at most
 * one dialog at a time. All three dialogs are non-cancelable, so the user must press a button.
 * Every method catches and logs its exceptions, so a failure to show UI never reaches the caller.
 */
package com.valratro.fivexdesigns.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;
import com.valratro.fivexdesigns.utils.RequestCodes;

public class DialogHelper {
    /**
     * Holds the last dialog created by a show method. It is null until one is shown, and null
     * again after dismissDialog.
     */
    private AlertDialog dialog;
    private String tag = this.getClass().getSimpleName();

    /**
     * Can be called when nothing is showing. It dismisses the dialog if visible, cancels it and
     * drops the reference, so the next show method starts from an empty field.
     */
    public void dismissDialog() {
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

    public void showPermissionDialog(final Activity activity) {
        try {
            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(activity));

            // The message resource is a format pattern, filled with the app name through
            // String.format.
            builder.setMessage(String.format(activity.getString(R.string.allow_permission_read_write), activity.getString(R.string.app_name)));
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                // The dialog parameter shadows the helper's field, so dismissing it here leaves
                // the field set until dismissDialog runs.
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package: URI naming this app makes the settings screen open on this
                        // app's own details page.
                        settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        // The outcome reaches the activity's onActivityResult under
                        // RequestCodes.APP_SETTINGS, so the activity can react when the user
                        // returns.
                        activity.startActivityForResult(settingsIntent, RequestCodes.APP_SETTINGS);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        if (dialog != null)
                            dialog.dismiss();

                    } catch (Exception e) {
                        Logger.logException(e);
                    }

                }
            });

            dialog = builder.create();
            dialog.show();
            // Buttons exist only after show, so their colors must be set afterwards; getButton
            // returns null before that.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void showToast(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * finishOnCancel decides whether pressing Cancel also finishes the calling activity.
     */
    public void showSettingsDialog(final Activity activity, String title, String message, final boolean finishOnCancel) {
        try {
            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(activity));

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        Intent startSettings = new Intent(Settings.ACTION_SETTINGS);
                        // Device settings open with request code 222, so the result arrives in the
                        // activity's onActivityResult under that code.
                        activity.startActivityForResult(startSettings, 222);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        if (finishOnCancel)
                            activity.finish();
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A non-empty url is opened directly; otherwise the store page for this app's package is used.
     * With updateType 2, either button finishes the activity, so the user cannot stay on it.
     */
    public void showUpdateDialog(final Activity activity, final int updateType, final String url) {
        try {
            dismissDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(activity));

            builder.setTitle(R.string.app_update_title);
            builder.setMessage(R.string.app_update_msg);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        // A null or empty url falls back to the store page for the running package
                        // name.
                        if (url != null && url.length() > 0) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivityForResult(intent, AdConfig.EXTERNAL_PAGE);
                            } catch (Exception e) {
                                // This inner catch keeps a failed view intent from skipping the
                                // updateType check below.
                                Logger.logException(e);
                            }
                        } else {
                            AdConfig.openStorePage(activity, activity.getPackageName());
                        }

                        // update type 2 closes the activity
                        if (updateType == 2) {
                            activity.finish();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        // For type 2, declining also finishes the activity, the same as accepting.
                        if (updateType == 2) {
                            activity.finish();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.txt_light_gray));

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}
