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
                try {
                    URL url;
                    URLConnection uc;
                    url = new URL("https://time-source.example/union_sdk/date.json");
                    uc = url.openConnection();
                    uc.setConnectTimeout(10000);
                    uc.setReadTimeout(10000);
                    uc.connect();
                    // Reads the Date response header in ms since epoch, or 0 when the header is
                    // absent.
                    long date = uc.getDate();
                    ((HttpURLConnection) uc).disconnect();
                    return date;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0L;
            }

        });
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
