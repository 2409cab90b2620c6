package com.bravitec.savetools.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's own server, which can't be had here: a small working replacement of the
 * routes of http/HttpService, kept in memory, on this machine. Requests and answers use the app's
 * envelopes ({"data": ...} in, {"resultCode": "200", "resultDesc", "data"} out); dates travel as
 * yyyy-MM-dd HH:mm:ss. Products come from products.json beside this file. A new user gets 3 free
 * uses. No payment service is reachable, so an order is paid only when a test calls
 * confirmPayment: then its status is 1 and its user gets what the product gives.
 */
public class AppServer {
    private static final String API = "/saveTools/internal/api/";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int FREE_USES = 3;
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_MCH_ID = "YOUR_WECHAT_MCH_ID";
    private static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";

    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private final HttpServer http;
    private final List<Product> products;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Visit> visits = new ArrayList<>();
    private final byte[] signKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private int lastOrder;

    public static class User {
        public Integer userId;
        public String phone;
        public String hwAccount;
        public String channel;
        public String source;
        public int count;
        public int isVip;
        public Date endTime;
    }

    public static class Order {
        public String orderNo;
        public String payNo;
        public int status;
        public String prodId;
        public String prodName;
        public String prodDesc;
        public String price;
        public Integer userId;
        public String account;
        public String channel;
        public String payMethod;
    }

    public static class Visit {
        public String content;
        public String url;
        public String account;
        public String channel;
        public String version;
    }

    private static class Product {
        String prodId;
        String prodName;
        String prodDesc;
        String price;
        String originalPrice;
        String promotion;
        int count;
        int months;
    }

    private static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private AppServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(AppServer.class.getResourceAsStream("products.json"), StandardCharsets.UTF_8)) {
            products = gson.fromJson(in, new TypeToken<List<Product>>() { }.getType());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(API, this::serve);
        http.start();
    }

    /** Starts on the given port of this machine, or on a free one for 0. */
    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = gson.fromJson(in, JsonElement.class);
            JsonObject data = body != null && body.isJsonObject() && body.getAsJsonObject().has("data")
                    ? body.getAsJsonObject().getAsJsonObject("data") : new JsonObject();
            Object result;
            synchronized (this) {
                result = handle(exchange.getRequestURI().getPath().substring(API.length()), data);
            }
            answer.put("resultCode", "200");
            answer.put("resultDesc", "success");
            answer.put("data", result);
        } catch (ApiError e) {
            answer.put("resultCode", e.code);
            answer.put("resultDesc", e.getMessage());
        } catch (RuntimeException e) {
            answer.put("resultCode", "400");
            answer.put("resultDesc", "bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object handle(String route, JsonObject data) throws ApiError {
        switch (route) {
            case "getUserInfo":
                return findOrCreateUser(text(data, "phone"), text(data, "hwAccount"), data);
            case "updateMemberInfo":
                return updateMember(data);
            case "getProducts":
                return products;
            case "createOrder":
                return createOrder(data);
            case "prepay":
                return prepay(data);
            case "checkOrderByPayNo":
                return orderByPayNo(text(data, "payNo"));
            case "updateOrder":
                return updateOrder(data);
            case "visit":
                visits.add(gson.fromJson(data, Visit.class));
                return null;
            default:
                throw new ApiError("404", "no route " + route);
        }
    }

    private User findOrCreateUser(String phone, String hwAccount, JsonObject data) throws ApiError {
        if (phone == null && hwAccount == null) {
            throw new ApiError("400", "phone or hwAccount is needed");
        }
        for (User user : users.values()) {
            if (phone != null ? phone.equals(user.phone) : hwAccount.equals(user.hwAccount)) {
                return user;
            }
        }
        User user = new User();
        user.userId = users.size() + 1;
        user.phone = phone;
        user.hwAccount = hwAccount;
        user.channel = text(data, "channel");
        user.source = text(data, "source");
        user.count = FREE_USES;
        users.put(user.userId, user);
        return user;
    }

    private User user(JsonObject data) throws ApiError {
        User user = data.has("userId") ? users.get(data.get("userId").getAsInt()) : null;
        if (user == null) {
            throw new ApiError("404", "no such user");
        }
        return user;
    }

    private User updateMember(JsonObject data) throws ApiError {
        User user = user(data);
        if (data.has("count")) {
            user.count = data.get("count").getAsInt();
        }
        if (data.has("isVip")) {
            user.isVip = data.get("isVip").getAsInt();
        }
        if (data.has("endTime")) {
            String endTime = text(data, "endTime");
            try {
                user.endTime = endTime == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(endTime);
            } catch (ParseException e) {
                throw new ApiError("400", "endTime is not " + DATE_FORMAT);
            }
        }
        return user;
    }

    private Product product(String prodId) throws ApiError {
        for (Product product : products) {
            if (product.prodId.equals(prodId)) {
                return product;
            }
        }
        throw new ApiError("404", "no such product");
    }

    private Order createOrder(JsonObject data) throws ApiError {
        Product product = product(text(data, "productId"));
        User user = user(data);
        Order order = new Order();
        order.orderNo = String.format("SO%08d", ++lastOrder);
        order.prodId = product.prodId;
        order.prodName = product.prodName;
        order.prodDesc = product.prodDesc;
        order.price = product.price;
        order.userId = user.userId;
        order.account = text(data, "account");
        order.channel = text(data, "channel");
        orders.put(order.orderNo, order);
        return order;
    }

    private Order order(String orderNo) throws ApiError {
        Order order = orderNo == null ? null : orders.get(orderNo);
        if (order == null) {
            throw new ApiError("404", "no such order");
        }
        return order;
    }

    private Order orderByPayNo(String payNo) throws ApiError {
        for (Order order : orders.values()) {
            if (order.payNo != null && order.payNo.equals(payNo)) {
                return order;
            }
        }
        throw new ApiError("404", "no such payment");
    }

    /** A new payment number for the order, with the parameters that WeChat Pay and Alipay take. */
    private Map<String, Object> prepay(JsonObject data) throws ApiError {
        Order order = order(text(data, "orderNo"));
        order.payNo = "PN" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        order.payMethod = text(data, "payMethod");

        Map<String, String> wechat = new TreeMap<>();
        wechat.put("appid", WECHAT_APP_ID);
        wechat.put("partnerId", WECHAT_MCH_ID);
        wechat.put("prepayId", "wx" + order.payNo);
        wechat.put("packageVal", "Sign=WXPay");
        wechat.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        wechat.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        wechat.put("sign", sign(wechat));
        wechat.put("payNo", order.payNo);

        Map<String, String> alipay = new TreeMap<>();
        alipay.put("app_id", ALIPAY_APP_ID);
        alipay.put("method", "alipay.trade.app.pay");
        alipay.put("out_trade_no", order.payNo);
        alipay.put("subject", order.prodName);
        alipay.put("total_amount", String.format("%.2f", Integer.parseInt(order.price) / 100.0));
        String alipayOrder = join(alipay) + "&sign=" + sign(alipay);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("payNo", order.payNo);
        result.put("wechat", wechat);
        result.put("alipay", alipayOrder);
        return result;
    }

    private Order updateOrder(JsonObject data) throws ApiError {
        Order order = data.has("orderNo") ? order(text(data, "orderNo")) : orderByPayNo(text(data, "payNo"));
        if (data.has("status")) {
            order.status = data.get("status").getAsInt();
        }
        if (data.has("payMethod")) {
            order.payMethod = text(data, "payMethod");
        }
        return order;
    }

    private static String join(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            out.append(out.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        return out.toString();
    }

    private String sign(Map<String, String> params) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(join(params).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * The payment service's notice that a payment went through; only tests call it. The order is
     * paid and its user gets the product's uses, or its VIP months counted from the later of now
     * and the current end.
     */
    public synchronized void confirmPayment(String payNo) {
        Order order;
        Product product;
        try {
            order = orderByPayNo(payNo);
            product = product(order.prodId);
        } catch (ApiError e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        User user = users.get(order.userId);
        order.status = 1;
        user.count += product.count;
        if (product.months > 0) {
            Calendar end = Calendar.getInstance();
            if (user.endTime != null && user.endTime.after(end.getTime())) {
                end.setTime(user.endTime);
            }
            end.add(Calendar.MONTH, product.months);
            user.endTime = end.getTime();
            user.isVip = 1;
        }
    }

    public synchronized User findUser(String phoneOrHwAccount) {
        for (User user : users.values()) {
            if (phoneOrHwAccount.equals(user.phone) || phoneOrHwAccount.equals(user.hwAccount)) {
                return user;
            }
        }
        return null;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized List<Visit> visits() {
        return new ArrayList<>(visits);
    }
}
