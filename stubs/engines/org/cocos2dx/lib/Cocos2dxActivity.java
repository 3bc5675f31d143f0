// Stand-in for Cocos' game activity, on the test and example classpath only: the game's engine is
// not rebuilt. Like the engine's, it keeps itself in sContext and runs work on one GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        GL_THREAD.execute(runnable);
    }
}
