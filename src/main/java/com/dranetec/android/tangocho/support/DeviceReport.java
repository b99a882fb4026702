/*
 * Assembles a plain-text block of device details (app version, build model and product, OS release
 * and SDK level, default locale, display metrics and CPU ABIs) for inclusion in a report message,
 * and supplies a mailto Uri for the contact address.
 */
package com.dranetec.android.tangocho.support;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dranetec.android.tangocho.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Detailed device information.
 */
public final class DeviceReport {

    public static final DeviceReport instance;

    private final String getAbi() {

        String abi;

        // On API 21 and later every supported ABI is listed, formatted by Arrays.toString as
        // bracketed, comma-separated text such as "[arm64-v8a, armeabi-v7a]"; older releases
        // report the single CPU_ABI value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abi = Arrays.toString(Build.SUPPORTED_ABIS);
        } else {
            abi = Build.CPU_ABI;
        }

        return abi;
    }

    public final Uri getContactUri() {

        return Uri.parse("mailto:report@mail.example");
    }

    public final String buildReport(Activity activity) {

        StringBuilder sb = new StringBuilder();
        // Opens with a localized notice framed by four dashes on each side; each later line has
        // the form "LABEL: value" and ends in a newline.
        sb.append("----").append(activity.getResources().getString(R.string.msg_do_not_erase)).append("----\n");
        sb.append("APP VERSION: ").append(AppVersionInfo.instance.getVersionName(activity)).append("\n");
        sb.append("MODEL: ").append(Build.MODEL).append("\n");
        sb.append("PRODUCT: ").append(Build.PRODUCT).append("\n");
        sb.append("VERSION RELEASE: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("VERSION SDK INT: ").append(Build.VERSION.SDK_INT).append("\n");

        Locale locale = Locale.getDefault();

        sb.append("COUNTRY: ").append(locale.getCountry()).append("\n");

        locale = Locale.getDefault();

        sb.append("LANGUAGE: ").append(locale.getLanguage()).append("\n");

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = activity.getWindowManager();

        // Fills dm from the activity's default display, so the pixel sizes are that display's
        // current metrics.
        windowManager.getDefaultDisplay().getMetrics(dm);

        sb.append("DENSITY: ").append(dm.density).append("\n");

        sb.append("HEIGHT PIXELS: ").append(dm.heightPixels).append("\n");

        sb.append("WIDTH PIXELS: ").append(dm.widthPixels).append("\n");

        sb.append("CPU ABI: ").append(this.getAbi()).append("\n");

        return sb.toString();
    }

    private DeviceReport() {
    }

    static {
        instance = new DeviceReport();
    }
}
