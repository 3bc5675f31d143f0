/*
 * Reads the server's current time from the Date header of an HTTP response; the request runs on a
 * new thread while the calling thread waits for the result.
 */
package com.mellador.inappsdk.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class NetworkTime {
    /**
     * Blocks the caller until the request finishes or times out; returns 0 on any failure.
     */
    public static long fetchServerTime() {

        FutureTask<Long> futureTask = new FutureTask<>(new Callable<Long>() {

            @Override
            public Long call() {
                return fetchDate();
            }

            public Long fetchDate() {
                URLConnection uc = null;
                try {
                    URL url;
                    url = new URL("https://time-source.example/union_sdk/date.json");
                    uc = url.openConnection();
                    // Connect and read each wait at most 10 s, so the caller can block for about
                    // 20 s in the worst case.
                    uc.setConnectTimeout(10000);
                    uc.setReadTimeout(10000);
                    uc.connect();
                    // getDate gives the Date header in milliseconds since the epoch, or 0 when the
                    // header is absent, which callers cannot tell apart from a failed request.
                    return uc.getDate();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (uc != null) {
                        ((HttpURLConnection) uc).disconnect();
                    }
                }
                return 0L;
            }

        });
        // Starts a fresh thread on each call; get has no timeout of its own, so the connection
        // timeouts are what end the wait.
        new Thread(futureTask).start();
        long date = 0L;
        try {
            date = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

}
