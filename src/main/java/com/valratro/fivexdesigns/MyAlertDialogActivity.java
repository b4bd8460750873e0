/*
 * Opens the link from the "app_url" extra and then closes, showing no content of its own. First it
 * stores 1 or 0 under "notification_open", depending on whether there is a "notify_open" extra,
 * and logs title, message and icon_url if present. openLink sends a store link that carries an id
 * query either to the installed app or to its store page, and sends any other link to an
 * ACTION_VIEW intent. A missing or empty "app_url" just finishes.
 */
package com.valratro.fivexdesigns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fivex.tattoo.banane.wala.apps.R;
import com.valratro.fivexdesigns.utils.AdConfig;
import com.valratro.fivexdesigns.utils.AppUtils;
import com.valratro.fivexdesigns.utils.Logger;

public class MyAlertDialogActivity extends BaseAdActivity {


    /**
     * With no extras the stored flag is left unchanged; otherwise only the presence of
     * "notify_open" matters, not its value.
     */
    private void checkNotificationExtra() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }

        if (getIntent().hasExtra("notify_open")) {
            AppUtils.putInt(getHostActivity(), "notification_open", 1);
        } else {
            AppUtils.putInt(getHostActivity(), "notification_open", 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_alert_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        checkNotificationExtra();

        String appUrl = "";

        if (getIntent() != null && getIntent().hasExtra("title")) {
            Logger.debug("MyAlertDialogActivity", "title: " + getIntent().getStringExtra("title"));
        }
        if (getIntent() != null && getIntent().hasExtra("message")) {
            Logger.debug("MyAlertDialogActivity", "message: " + getIntent().getStringExtra("message"));
        }
        if (getIntent() != null && getIntent().hasExtra("app_url")) {
            appUrl = getIntent().getStringExtra("app_url");
            Logger.debug("MyAlertDialogActivity", "app_url: " + appUrl);
        }
        if (getIntent() != null && getIntent().hasExtra("icon_url")) {
            Logger.debug("MyAlertDialogActivity", "icon_url: " + getIntent().getStringExtra("icon_url"));
        }

        // getStringExtra returns null when the extra is not a String, so a null or empty value
        // finishes without opening anything.
        if (appUrl == null || appUrl.length() == 0) {
            finish();
        } else {
            openLink(appUrl);
        }
    }


    public void openLink(String link) {
        try {
            // This is a substring match anywhere in the link; only matching links get the
            // app-or-store handling.
            boolean googleUrl = link.contains("play.google.com");
            if (googleUrl) {
                Uri uri = Uri.parse(link);
                // For a query with id=a.b, appId is a.b, the package that is checked and then
                // opened.
                String appId = uri.getQueryParameter("id");

                try {
                    if (appId != null && appId.length() != 0) {
                        boolean installed = AppUtils.isPackageInstalled(getHostActivity(), appId);
                        if (!installed) {
                            AdConfig.openStorePage(getHostActivity(), appId);
                        } else {

                            AdConfig.openApp(getHostActivity(), appId);
                        }
                    } else {
                        // With no id, the store link is opened as a plain view intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivityForResult(intent, AdConfig.EXTERNAL_PAGE);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivityForResult(intent, AdConfig.EXTERNAL_PAGE);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            // Runs after every branch, because inner errors are only logged; the launched screen
            // stays up on its own.
            finish();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}
