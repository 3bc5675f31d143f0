/*
 * Connects the SDK to the host game. It finds the running Activity of a Unity or Cocos game
 * through reflection and records which engine it found. It uses that to route SDK callbacks either
 * to a registered GoogleIabCallback or into the engine, as a Unity SendMessage or a Cocos
 * JavaScript string. It also keeps the application Context given to setContext, which
 * readAssetFile, getProcessName and getGameEntryActivity need. All state is static, so the
 * activity, context and engine type are shared across the whole process.
 */
package com.mellador.inappsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mellador.inappsdk.GoogleInAppSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class GameEngineUtils {
    /**
     * Shared cache of the game activity; getCurrentActivity fills it lazily, and clearActivity
     * resets it so the next lookup searches again.
     */
    public static Activity currentActivity;

    private static Context appContext;

    /**
     * Set by setEngineType, or as a side effect of a successful read in findUnityActivity or
     * findCocosActivity; while it is null and no GoogleIabCallback is registered, invokeCallback
     * sends nothing.
     */
    private static EngineType engineType;

    public enum EngineType {
        Unity,
        CocosCreator,
    }

    /**
     * Tries Unity first, then Cocos, and only while nothing is cached; once an activity is found,
     * later calls return it without searching again.
     */
    public static Activity getCurrentActivity() {
        if (null == currentActivity) {
            currentActivity = findUnityActivity();
        }


        if (null == currentActivity) {
            currentActivity = findCocosActivity();
        }

        return currentActivity;
    }


    private static Activity findUnityActivity() {
        Activity activity = null;
        try {
            Class classType = Class.forName("com.unity3d.player.UnityPlayer");
            // Reads the public static UnityPlayer.currentActivity, for which get ignores its
            // argument; the engine type is recorded whenever the read succeeds, even if the value
            // read is null.
            activity = (Activity) classType.getDeclaredField("currentActivity").get(classType);
            GameEngineUtils.engineType = EngineType.Unity;
        } catch (ClassNotFoundException e) {

        } catch (IllegalAccessException e) {

        } catch (NoSuchFieldException e) {

        } catch (Throwable e) {

        }
        // Any failure, including the class being absent in a non-Unity game, yields null so the
        // caller can try the next engine.
        return activity;
    }

    private static Activity findCocosActivity() {
        Activity activity = null;
        try {
            Class classType = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Field field = classType.getDeclaredField("sContext");
            // sContext is read through setAccessible, so it need not be public.
            field.setAccessible(true);
            activity = (Activity) field.get(classType);
            GameEngineUtils.engineType = EngineType.CocosCreator;
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        } catch (Throwable e) {
        }
        return activity;
    }


    /**
     * Returns false when no activity is cached and the Unity lookup finds none; otherwise it
     * returns whether the reflective call completed.
     */
    private static boolean sendUnityMessage(String gameObject, String function, String parameter) {
        if (currentActivity == null) {
            // The lookup's result is not stored in currentActivity; it only confirms that Unity is
            // loaded, and it may set engineType as a side effect.
            if (null == findUnityActivity()) {
                return false;
            }
        }

        boolean flag = false;
        try {
            Class classType = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessageM = classType.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // UnitySendMessage is static, so the receiver passed to invoke is ignored.
            sendMessageM.invoke(classType, gameObject, function, parameter);
            Log.e("unity callback", "gameObj:" + gameObject + "，function:" + function + ",args:" + parameter);
            flag = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }
        return flag;
    }


    /**
     * Evaluates the script through Cocos2dxJavascriptJavaBridge.evalString, posted with
     * runOnGLThread so it runs on the engine's GL thread rather than the caller's; failures are
     * printed, not thrown.
     */
    private static void runCocosJs(final String script) {
        if (currentActivity == null) {
            if (null == findCocosActivity()) {
                return;
            }
        }

        Log.e("cocos callback", "value：" + script);
        try {
            Class activityClz = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Object object;
            Field field = activityClz.getDeclaredField("sContext");
            field.setAccessible(true);
            object = field.get(activityClz);
            Class bridgeClz = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            final Method evalStringM = bridgeClz.getMethod("evalString", String.class);
            final Method runOnGLThreadM = activityClz.getDeclaredMethod("runOnGLThread", Runnable.class);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        evalStringM.invoke(null, script);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Invoked on the sContext instance read just above, not on currentActivity.
            runOnGLThreadM.invoke(object, r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a GoogleIabCallback registered, calls its public method named method and picks the
     * overload by the runtime classes of args. Otherwise only the method name goes to the engine,
     * without the arguments. Unity gets SendMessage on the object iabSdkCallback with an empty
     * parameter, and Cocos evaluates for example iabSdkCallback.querySkuSuccess().
     */
    public static void invokeCallback(String method, Object... args) {
        if (GoogleInAppSdk.getInstance().getGoogleIabCallback() != null) {

            try {
                Class iabClz = Class.forName("com.mellador.inappsdk.callback.GoogleIabCallback");
                Class[] argsClz = new Class[args.length];
                if (args.length > 0) {
                    for (int i = 0; i < args.length; i++) {
                        // Parameter types come from runtime classes, so an int argument arrives
                        // boxed as Integer and matches only a method declared with Integer; a null
                        // argument fails here, and the catch below prints it.
                        argsClz[i] = args[i].getClass();
                    }
                }
                Method callbackMethod = iabClz.getMethod(method, argsClz);
                callbackMethod.invoke(GoogleInAppSdk.getInstance().getGoogleIabCallback(), args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (GameEngineUtils.engineType == EngineType.Unity) {
                sendUnityMessage("iabSdkCallback", method, "");
            } else if (GameEngineUtils.engineType == EngineType.CocosCreator) {
                runCocosJs("iabSdkCallback." + method + "()");
            }
        }
    }

    public static void clearActivity() {
        currentActivity = null;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setEngineType(EngineType engineType) {
        GameEngineUtils.engineType = engineType;
    }

    public static String readAssetFile(String fileName) {
        String json = "";
        // Needs setContext to have been called; without a context, the exception is caught and an
        // empty string is returned, as it is for a missing asset.
        try (InputStream is = getContext().getAssets().open(fileName)) {
            json = readStream(is);
        } catch (Exception e) {
            return json;
        } catch (Throwable e) {

        }
        return json;
    }

    /**
     * readLine drops line terminators, so a file holding "a", newline, "b" comes back as "ab"; the
     * stream is not closed here.
     */
    public static String readStream(InputStream is) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Returns the first activity of the package that answers ACTION_MAIN with CATEGORY_LAUNCHER,
     * or null when the package is not installed or has no launcher activity.
     */
    private static String getLauncherActivityName(String packageName, Context context) {
        PackageManager pm = null;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            return null;
        }

        List<ResolveInfo> apps;
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(pi.packageName);
        pm = context.getPackageManager();
        apps = pm.queryIntentActivities(resolveIntent, 0);
        Iterator<ResolveInfo> iterator = apps.iterator();
        ResolveInfo ri = iterator.hasNext() ? iterator.next() : null;
        if (ri != null) {
            return ri.activityInfo.name;
        }
        return null;
    }

    /**
     * Matches this process id against the running app processes; returns "" without a context, and
     * null if no entry matches or the query throws.
     */
    public static String getProcessName() {
        if (appContext == null) {
            return "";
        }

        String processName = null;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) appContext
                    .getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo process : manager
                    .getRunningAppProcesses()) {
                if (process.pid == pid) {
                    processName = process.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return processName;
    }

    /**
     * Picks the entry activity class name in this order: the GAME_ENTRY meta-data value, then a
     * Unity activity, then the Cocos AppActivity, then the package's launcher activity. Each step
     * runs only if the earlier ones left the name empty. Returns "" without a context, and null if
     * the last step finds nothing.
     */
    public static String getGameEntryActivity() {

        if (appContext == null) {
            return "";
        }

        String activity = "";

        try {
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                activity = appInfo.metaData.getString("GAME_ENTRY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity = "";
        }

        if (TextUtils.isEmpty(activity)) {
            Class classType = null;
            try {
                classType = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {

            }
            if (classType != null) {
                // Prefers a UnityPlayerActivity under the app's own package, such as
                // com.example.game.UnityPlayerActivity, and falls back to the engine's default
                // class when that class is absent.
                activity = appContext.getPackageName() + ".UnityPlayerActivity";
                try {
                    Class.forName(activity);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    activity = "com.unity3d.player.UnityPlayerActivity";
                }

            }
        }


        if (TextUtils.isEmpty(activity)) {
            try {
                // Class.forName never returns null, so reaching the assignment means the Cocos
                // library is present; the name is set without checking that AppActivity exists.
                if (Class.forName("org.cocos2dx.lib.Cocos2dxActivity") != null) {
                    activity = "org.cocos2dx.javascript.AppActivity";
                }
            } catch (ClassNotFoundException e) {
                activity = "";
            }
        }

        if (TextUtils.isEmpty(activity)) {
            activity = getLauncherActivityName(appContext.getPackageName(), appContext);
        }

        return activity;

    }
}
