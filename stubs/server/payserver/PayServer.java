// Stand-in for the SDK's payment server, on the test and example classpath only: the real one
// cannot be had here. A JDK HttpServer on loopback, in memory, run in-process. It keeps the users,
// the app's product list it was started with, the ad app id of each source, the orders and the
// events, and answers the SDK's requests as {"code": 0, "data": ...} or {"code": n, "msg": reason}.
package payserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayServer {
    private final JsonArray products = new JsonArray();
    private final Map<String, String> adAppIds = new HashMap<>();
    // user id by device id
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private HttpServer server;

    /** Adds a product of the app, by its SKU and its type's code. */
    public PayServer product(String sku, int type) {
        JsonObject product = new JsonObject();
        product.addProperty("sku", sku);
        product.addProperty("type", type);
        products.add(product);
        return this;
    }

    /** The ad app id that the configuration of the given source id names. */
    public PayServer adAppId(String sourceId, String adAppId) {
        adAppIds.put(sourceId, adAppId);
        return this;
    }

    /** Starts on a free loopback port and returns the server's URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events reported so far, in order. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    /** The acts of the events reported so far, in order. */
    public synchronized List<String> acts() {
        List<String> acts = new ArrayList<>();
        for (JsonObject event : events) {
            acts.add(event.get("act").getAsString());
        }
        return acts;
    }

    /** The order with the given number, with its status: "created" or "verified". */
    public synchronized JsonObject order(String orderNo) {
        return orders.get(orderNo);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement request = JsonParser.parseReader(reader);
            synchronized (this) {
                response.add("data", answer(exchange.getRequestURI().getPath(), request));
            }
            response.addProperty("code", 0);
        } catch (RuntimeException e) {
            response.addProperty("code", 1);
            response.addProperty("msg", e.getMessage());
        }
        byte[] body = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The data of a good answer; a RuntimeException carries the reason of a refusal. */
    private JsonElement answer(String path, JsonElement request) {
        JsonObject data = new JsonObject();
        switch (path) {
            case "/event/report":
                for (JsonElement event : request.getAsJsonArray()) {
                    events.add(event.getAsJsonObject());
                }
                return data;
            case "/config":
                String adAppId = adAppIds.get(string(request, "source_id"));
                if (adAppId == null) {
                    throw new IllegalArgumentException("unknown source id");
                }
                data.addProperty("ad_appid", adAppId);
                return data;
            case "/user/login":
                String deviceId = string(request, "device_id");
                if (!users.containsKey(deviceId)) {
                    users.put(deviceId, "user-" + (users.size() + 1));
                }
                data.addProperty("user_id", users.get(deviceId));
                data.add("products", products.deepCopy());
                return data;
        }
        if (!users.containsValue(string(request, "user_id"))) {
            throw new IllegalArgumentException("unknown user");
        }
        switch (path) {
            case "/user/report":
                return data;
            case "/order/create":
                JsonObject order = request.getAsJsonObject().deepCopy();
                order.addProperty("order_no", "order-" + (orders.size() + 1));
                order.addProperty("status", "created");
                orders.put(order.get("order_no").getAsString(), order);
                data.addProperty("order_no", order.get("order_no").getAsString());
                return data;
            case "/order/verify":
                String sku = JsonParser.parseString(string(request, "purchase_data")).getAsJsonObject().get("productId").getAsString();
                if (!knowsProduct(sku)) {
                    throw new IllegalArgumentException("unknown product " + sku);
                }
                String orderNo = string(request, "order_no");
                if (orders.containsKey(orderNo)) {
                    orders.get(orderNo).addProperty("status", "verified");
                }
                data.addProperty("order_no", orderNo);
                return data;
            default:
                throw new IllegalArgumentException("no such path " + path);
        }
    }

    private boolean knowsProduct(String sku) {
        for (JsonElement product : products) {
            if (product.getAsJsonObject().get("sku").getAsString().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static String string(JsonElement request, String key) {
        JsonElement value = request.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
