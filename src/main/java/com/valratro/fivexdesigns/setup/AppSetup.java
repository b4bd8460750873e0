package com.valratro.fivexdesigns.setup;

import android.content.Context;
import android.os.StrictMode;

public class AppSetup {

    /**
     * Shares go out as file:// uris (ShareActivity); a plain VM policy lets them leave the app.
     */
    public static void init(Context context) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
