package jp.co.talsavex.billing;

import android.util.Log;

/**
 * Writes the billing plugin's progress to the Android log.
 */
public class Logger {
    private static final String TAG = "InAppBilling";

    public static void printLn(String message) {
        Log.d(TAG, message);
    }
}
