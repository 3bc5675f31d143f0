/*
 * Wraps android.util.Log so SDK messages are written only after setLogEnable(true), all under the
 * PaySdk tag with the caller's tag inside the message; lines tagged BmsUtils also go to a
 * registered LogCallback.
 */
package com.mellador.inappsdk.util;

public class Log {
    private static boolean isLogEnable = false;
    private static String TAG = "PaySdk";
    private static LogCallback logCallback = null;

    public static void setLogEnable(boolean enable) {
        isLogEnable = enable;
    }

    public static boolean isLogEnable() {
        return isLogEnable;
    }

    public static void e(String TAG, String msg) {
        try {
            if (isLogEnable()) {
                // Log.TAG is the static PaySdk tag; the parameter named TAG shadows it inside this
                // method.
                android.util.Log.e(Log.TAG, "tag : " + TAG + ", msg : " + msg);
                // With a null TAG, equals throws here after the line is already logged, and the
                // catch below prints it.
                if (logCallback != null && TAG.equals("BmsUtils")) {
                    logCallback.onMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void registerCallback(LogCallback callback) {
        logCallback = callback;
    }


    public interface LogCallback {
        void onMessage(String logValue);
    }
}
