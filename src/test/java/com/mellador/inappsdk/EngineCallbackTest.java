/*
 * Checks where SDK callbacks go when the game sets no GoogleIabCallback. They go to Unity's
 * messages when UnityPlayer.currentActivity is set, and to the Cocos JavaScript bridge on its GL
 * thread when the activity is a Cocos2dxActivity. A callback that is set takes precedence over
 * Unity.
 */
package com.mellador.inappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EngineCallbackTest extends SdkTestBase {

    @Test
    public void unityGetsTheCallbacksWhenNoCallbackIsSet() {
        GoogleInAppSdk.getInstance().setGoogleIabCallback(null);
        UnityPlayer.currentActivity = activity;

        initSdk();

        assertEquals("[iabSdkCallback.onBillingSetupFinished()]", UnityPlayer.messages.toString());
    }

    @Test
    public void cocosGetsTheCallbacksOnItsGlThreadWhenNoCallbackIsSet() {
        GoogleInAppSdk.getInstance().setGoogleIabCallback(null);
        // Replacing the activity before initSdk makes the SDK init with a Cocos activity.
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();

        initSdk();
        // The Cocos script runs on the GL thread, so the test waits for it to show up instead of
        // asserting right after init.
        waitFor(() -> !Cocos2dxJavascriptJavaBridge.scripts.isEmpty());

        assertEquals("[GLThread: iabSdkCallback.onBillingSetupFinished()]", Cocos2dxJavascriptJavaBridge.scripts.toString());
    }

    @Test
    public void aSetCallbackTakesPrecedenceOverTheEngine() {
        // Unlike the two tests above, this one does not clear the callback, so the set callback
        // gets the event even though Unity's activity is present.
        UnityPlayer.currentActivity = activity;

        initSdk();

        assertEquals("[onBillingSetupFinished()]", calls.toString());
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
