// Stand-in for Cocos' JavaScript bridge, on the test and example classpath only: no JavaScript
// engine runs here. It records each script that it is given, with the thread that ran it.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    /** "thread: script" for each script evaluated, in order. */
    public static final List<String> scripts = new ArrayList<>();

    /**
     * This only records the script, unlike Cocos, which evaluates it in its JavaScript engine.
     */
    public static synchronized void evalString(String script) {
        scripts.add(Thread.currentThread().getName() + ": " + script);
    }
}
