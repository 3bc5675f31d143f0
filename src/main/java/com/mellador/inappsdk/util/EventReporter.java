/*
 * Builds and sends one analytics event. EventBuilder collects an action code, a description and
 * string parameters, and build wraps the builder in an EventReporter. report then copies these
 * into an Event bean and passes it to OpReportRequest as a one-element JSON array. Parameters are
 * matched to Event fields by name through reflection, and the timestamp is taken when report runs,
 * not when the builder is made.
 */
package com.mellador.inappsdk.util;

import com.google.gson.Gson;
import com.mellador.inappsdk.data.OpReportRequest;
import com.mellador.inappsdk.data.bean.Event;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class EventReporter {
    private static Gson GSON = new Gson();
    private EventBuilder builder;

    public EventReporter(EventBuilder builder) {
        this.builder = builder;
    }

    public static class EventBuilder {
        private String act;
        private LinkedHashMap<String, String> params = new LinkedHashMap<>();
        private String wds;

        public EventBuilder(String act, String wds) {
            this.act = act;
            this.wds = wds;
        }
        /**
         * Takes the description from AnalyticsEvents.DESCRIPTIONS; for a code not in that map, wds
         * stays null.
         */
        public EventBuilder(String act) {
            this.act = act;
            if (AnalyticsEvents.DESCRIPTIONS.containsKey(act)) {
                this.wds = AnalyticsEvents.DESCRIPTIONS.get(act);
            }
        }

        /**
         * Keys must equal declared field names of Event; a repeated key keeps its first position
         * in the LinkedHashMap but takes the later value.
         */
        public EventBuilder addParam(String key, String value) {
            this.params.put(key, value);
            return this;
        }

        public EventReporter build() {
            return new EventReporter(this);
        }
    }

    public void report() {
        // Log.e passes lines tagged BmsUtils to a registered LogCallback, and only when logging is
        // enabled.
        Log.e("BmsUtils", "act====" + builder.act + ",wds=====" + builder.wds + ",params=====" + GSON.toJson(builder.params));
        Event event = new Event();

        event.act = builder.act;
        event.wds = builder.wds;
        // Whole seconds since the epoch as a decimal string; for example, 5000 ms gives "5".
        event.t = (int) (System.currentTimeMillis() / 1000) + "";
        if (null != builder.params && builder.params.size() > 0) {
            for (String key : builder.params.keySet()) {
                try {
                    // getDeclaredField sees only fields declared on Event itself; a key with no
                    // matching field is printed and skipped, and the remaining keys still apply.
                    Field field = event.getClass().getDeclaredField(key);
                    field.set(event, builder.params.get(key));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        List<Event> list = new ArrayList<>();

        list.add(event);
        // The server receives a JSON array even for a single event.
        new OpReportRequest(GSON.toJson(list)).execute();
    }
}
