/*
 * Building one fills the static server address and app values from resources and the package name.
 * Until then they are null, and requests send those fields empty.
 */
package com.quasarix.otoreport.library;

import android.content.Context;

import com.otoreport.ekareload.R;

// The server address and the app values that every request carries
public class setting {

    public static String serverUrl;
    public static String valueK0101;
    public static String valueN0101;
    public static String valueN0111;

    public setting(Context context) {
        serverUrl = context.getString(R.string.server_url);
        valueK0101 = context.getString(R.string.kode_app);
        valueN0101 = context.getPackageName();
        valueN0111 = context.getString(R.string.app_name);
    }
}
