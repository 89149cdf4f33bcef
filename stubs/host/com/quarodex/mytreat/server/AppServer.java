/*
 * Small working replacement for the app's server (Define.URLPREFIX, ADURL, HELPURL, EURAURL):
 * in memory, on 127.0.0.1, on the JDK's com.sun.net.httpserver. Users are known by the device's
 * uniqueIdentifier that every request carries; replies are JSON. Data files: server/ beside it.
 */
package com.quarodex.mytreat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {
    // Point prices and amounts.
    public static final int PROFILE_PRICE = 10;
    public static final int MESSAGE_SEND_PRICE = 10;
    public static final int MESSAGE_OPEN_PRICE = 10;
    public static final int INVITATION_BONUS = 100;
    public static final Map<String, Integer> SKU_POINTS = Map.of("tier100", 100, "tier350", 350, "tier600", 600);

    static final int PAGE_SIZE = 24;
    static final int TREAT_ME_COUNT = 20;
    static final long ONLINE_MILLIS = 10 * 60 * 1000;
    static final boolean NICKNAME_MODE = true;

    final class User {
        final int id;
        final String device;
        String gender = "", nickName = "", firstname = "", lastname = "", birthdate = "0000-00-00";
        String bloodType = "", occupation = "", income = "", numberOfPeople = "0";
        byte[] photo;
        int photoVersion, points;
        Double latitude, longitude;
        long lastSeen;
        boolean hidden;
        final String invitationCode;
        final Set<Integer> blocked = new HashSet<>(), viewed = new HashSet<>(), reported = new HashSet<>();

        User(int id, String device) {
            this.id = id;
            this.device = device;
            this.invitationCode = invitationCode(device);
        }

        boolean isMale() {
            return "male".equals(gender);
        }

        String photoUrl(String size) {
            return photo == null ? base + "img/no-photo.png" : base + "photo/" + id + "-" + photoVersion + "/" + size + ".jpg";
        }

        JSONObject toJson(boolean own) throws JSONException {
            JSONObject o = new JSONObject().put("id", String.valueOf(id)).put("gender", gender).put("nickName", nickName)
                    .put("birthdate", birthdate).put("bloodType", bloodType).put("occupation", occupation)
                    .put("income", income).put("numberOfPeople", numberOfPeople)
                    .put("photoLargeUrl", photoUrl("large")).put("photoThumbnailUrl", photoUrl("thumb"));
            if (own) {
                o.put("firstname", firstname).put("lastname", lastname);
            }
            return o;
        }

        boolean blocks(User other) {
            return blocked.contains(other.id) || other.blocked.contains(id);
        }
    }

    static final class Message {
        int id, from, to;
        String content, created;
        boolean purchased, read;

        JSONObject toJson(int viewer) throws JSONException {
            boolean shown = purchased || from == viewer;
            return new JSONObject().put("id", String.valueOf(id)).put("fromUserId", String.valueOf(from))
                    .put("toUserId", String.valueOf(to)).put("content", shown ? content : "")
                    .put("created", created).put("isPurchased", shown);
        }
    }

    private final HttpServer http;
    private final String base;
    private final Map<String, User> byDevice = new HashMap<>();
    private final Map<Integer, User> byId = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Set<String> orders = new HashSet<>();
    /** Each device's invitation code, given at its first startup and kept once it registers. */
    private final Map<String, String> codes = new HashMap<>();
    private int nextUserId = 1, nextMessageId = 1;

    public AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String base() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            synchronized (this) {
                if (path.startsWith("/app/api/v3/")) {
                    body = api(path.substring("/app/api/v3/".length()), params(ex)).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/ad/")) {
                    body = data("ad.json");
                } else if (path.startsWith("/photo/") && (body = photo(path)) != null) {
                    type = "image/jpeg";
                } else if (path.equals("/img/no-photo.png")) {
                    body = data("no-photo.png");
                    type = "image/png";
                } else if (path.startsWith("/app/help/") || path.startsWith("/app/terms/") || path.startsWith("/app/invite/")) {
                    String page = path.startsWith("/app/help/") ? "help.html" : path.startsWith("/app/terms/") ? "terms.html" : "invite.html";
                    String code = path.substring(path.lastIndexOf('/') + 1);
                    body = new String(data(page), StandardCharsets.UTF_8).replace("%s", code).getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    status = 404;
                    body = new byte[0];
                }
            }
        } catch (JSONException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] photo(String path) {
        String[] idVersion = path.split("/")[2].split("-");
        User u = byId.get(Integer.valueOf(idVersion[0]));
        return u == null ? null : u.photo;
    }

    private static byte[] data(String name) throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("/server/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Form fields and multipart parts; a part with a file name comes as byte[]. */
    static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> params = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headerStart = start + boundary.length + 2;
                int next = indexOf(body, boundary, headerStart);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                if (next < 0 || headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                params.put(name, headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
                start = next;
            }
        } else {
            String query = new String(body, StandardCharsets.UTF_8);
            if (ex.getRequestURI().getRawQuery() != null) {
                query = ex.getRequestURI().getRawQuery() + "&" + query;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, Object> params, String key) {
        return text(params, key, "");
    }

    private static String text(Map<String, Object> params, String key, String old) {
        return params.get(key) instanceof String ? (String) params.get(key) : old;
    }

    private static int number(Map<String, Object> params, String key) {
        try {
            return Integer.parseInt(text(params, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject credits() throws JSONException {
        return new JSONObject().put("openURL", base + "app/credits");
    }

    private static JSONObject prompt(String message) throws JSONException {
        return new JSONObject().put("prompt", message);
    }

    JSONObject api(String endpoint, Map<String, Object> p) throws JSONException, IOException {
        User me = byDevice.get(text(p, "uniqueIdentifier"));
        if (endpoint.equals("startup")) {
            String code = invitationCode(text(p, "uniqueIdentifier"));
            JSONObject result = new JSONObject(new String(data("master.json"), StandardCharsets.UTF_8))
                    .put("invitationCode", code).put("invitationCodePageURL", base + "app/invite/" + code);
            if (me == null) {
                return result.put("openURL", base + "app/register");
            }
            me.hidden = false;
            return result;
        }
        if (endpoint.equals("register")) {
            String code = text(p, "invitationCode").trim();
            User inviter = null;
            for (User u : byId.values()) {
                if (u.invitationCode.equals(code)) {
                    inviter = u;
                }
            }
            if (!code.isEmpty() && inviter == null) {
                return prompt("招待IDが正しくありません").put("openURL", "");
            }
            if (me == null) {
                me = new User(nextUserId++, text(p, "uniqueIdentifier"));
                byDevice.put(me.device, me);
                byId.put(me.id, me);
            }
            me.gender = text(p, "gender");
            me.nickName = me.isMale() ? "（男性ユーザ）" : "（女性ユーザ）";
            if (inviter != null && inviter != me) {
                me.points += INVITATION_BONUS;
            }
            return new JSONObject().put("openURL", base + "app/main");
        }
        if (me == null) {
            return prompt("ユーザ登録が必要です").put("openURL", base + "app/register");
        }
        me.lastSeen = System.currentTimeMillis();
        switch (endpoint) {
            case "myprofile":
                if ("1".equals(text(p, "more"))) {
                    me.nickName = text(p, "nickName", me.nickName);
                    me.firstname = text(p, "firstname", me.firstname);
                    me.lastname = text(p, "lastname", me.lastname);
                    me.birthdate = text(p, "birthdate", me.birthdate);
                    me.bloodType = text(p, "bloodType", me.bloodType);
                    me.occupation = text(p, "occupation", me.occupation);
                    me.income = text(p, "income", me.income);
                    me.numberOfPeople = text(p, "numberOfPeople", me.numberOfPeople);
                    if (p.get("photo") instanceof byte[]) {
                        me.photo = (byte[]) p.get("photo");
                        me.photoVersion++;
                    }
                }
                return new JSONObject().put("user", me.toJson(true)).put("nicknameMode", NICKNAME_MODE).put("approved", me.photo != null);
            case "peoplenearby": {
                me.latitude = Double.valueOf(text(p, "latitude"));
                me.longitude = Double.valueOf(text(p, "longitude"));
                final User caller = me;
                List<User> visible = visibleTo(me, null);
                int from = Math.min(number(p, "from"), visible.size());
                JSONObject users = new JSONObject();
                for (User u : visible.subList(from, Math.min(from + PAGE_SIZE, visible.size()))) {
                    users.put(String.valueOf(u.id), u.toJson(false).put("latitude", u.latitude).put("longitude", u.longitude)
                            .put("isOnline", caller.lastSeen - u.lastSeen < ONLINE_MILLIS));
                }
                return new JSONObject().put("users", users);
            }
            case "profile": {
                User other = byId.get(number(p, "userId"));
                if (other == null) {
                    return prompt("ユーザが見つかりません");
                }
                if (me.isMale() && other != me && !me.viewed.contains(other.id)) {
                    if (me.points < PROFILE_PRICE) {
                        return credits();
                    }
                    me.points -= PROFILE_PRICE;
                    me.viewed.add(other.id);
                }
                return new JSONObject().put("user", other.toJson(false));
            }
            case "conversations": {
                Map<Integer, Message> latest = new LinkedHashMap<>();
                Map<Integer, Integer> unread = new HashMap<>();
                for (Message m : messages) {
                    if (m.from == me.id || m.to == me.id) {
                        int other = m.from == me.id ? m.to : m.from;
                        latest.remove(other);
                        latest.put(other, m);
                        if (m.to == me.id && !m.read) {
                            unread.merge(other, 1, Integer::sum);
                        }
                    }
                }
                JSONArray list = new JSONArray();
                List<Integer> others = new ArrayList<>(latest.keySet());
                for (int i = others.size() - 1; i >= 0; i--) {
                    User other = byId.get(others.get(i));
                    Message m = latest.get(other.id);
                    list.put(new JSONObject().put("otherUserId", String.valueOf(other.id)).put("otherNickname", other.nickName)
                            .put("otherPhotoThumbnailUrl", other.photoUrl("thumb"))
                            .put("latestMessageContent", m.toJson(me.id).getString("content"))
                            .put("latestMessageCreated", m.created)
                            .put("numberOfUnreadMessages", unread.getOrDefault(other.id, 0)));
                }
                return new JSONObject().put("conversations", list);
            }
            case "messages": {
                User other = byId.get(number(p, "userId"));
                if (other == null) {
                    return prompt("ユーザが見つかりません");
                }
                JSONArray list = new JSONArray();
                for (Message m : messages) {
                    if ((m.from == me.id && m.to == other.id) || (m.from == other.id && m.to == me.id)) {
                        if (m.to == me.id) {
                            m.read = true;
                        }
                        list.put(m.toJson(me.id));
                    }
                }
                return new JSONObject().put("selfUser", me.toJson(false)).put("otherUser", other.toJson(false)).put("messages", list);
            }
            case "message": {
                if ("1".equals(text(p, "isPurchase"))) {
                    Message m = message(number(p, "messageId"));
                    if (m == null || m.to != me.id) {
                        return prompt("メッセージが見つかりません");
                    }
                    if (!m.purchased) {
                        if (me.points < MESSAGE_OPEN_PRICE) {
                            return credits();
                        }
                        me.points -= MESSAGE_OPEN_PRICE;
                        m.purchased = true;
                    }
                    return new JSONObject().put("message", m.toJson(me.id));
                }
                User other = byId.get(number(p, "userId"));
                if (other == null || other.hidden || me.blocks(other)) {
                    return prompt("このユーザにはメッセージを送信できません");
                }
                if (me.isMale()) {
                    if (me.points < MESSAGE_SEND_PRICE) {
                        return credits();
                    }
                    me.points -= MESSAGE_SEND_PRICE;
                }
                return new JSONObject().put("message", send(me, other, text(p, "content")).toJson(me.id));
            }
            case "message-delete": {
                Message m = message(number(p, "messageId"));
                if (m != null && m.from == me.id) {
                    messages.remove(m);
                }
                return new JSONObject();
            }
            case "report":
                me.reported.add(number(p, "userId"));
                return new JSONObject();
            case "block":
                me.blocked.add(number(p, "userId"));
                return new JSONObject();
            case "treat-me": {
                List<User> nearby = visibleTo(me, me.isMale() ? "female" : "male");
                for (User u : nearby.subList(0, Math.min(TREAT_ME_COUNT, nearby.size()))) {
                    send(me, u, "おごって♡");
                }
                return new JSONObject();
            }
            case "resign":
                me.hidden = true;
                return new JSONObject();
            case "credits":
                return new JSONObject().put("credits", me.points);
            case "transaction-android": {
                JSONObject purchase = new JSONObject(text(p, "data"));
                Integer points = SKU_POINTS.get(purchase.optString("productId"));
                if (points == null) {
                    return new JSONObject().put("status", false);
                }
                if (orders.add(purchase.optString("orderId"))) {
                    me.points += points;
                }
                return new JSONObject().put("status", true).put("purchaseToken", purchase.optString("purchaseToken"));
            }
            default:
                return prompt("unknown request: " + endpoint);
        }
    }

    private String invitationCode(String device) {
        return codes.computeIfAbsent(device, d -> "INV" + (1001 + codes.size()));
    }

    private Message message(int id) {
        for (Message m : messages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private Message send(User from, User to, String content) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = from.id;
        m.to = to.id;
        m.content = content;
        m.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Messages to a male user stay closed until he pays to open them.
        m.purchased = !to.isMale();
        messages.add(m);
        return m;
    }

    /** Located users the caller may see (the caller included), nearest first. */
    private List<User> visibleTo(final User me, String gender) {
        List<User> result = new ArrayList<>();
        if (me.latitude == null) {
            return result;
        }
        for (User u : byId.values()) {
            if (u.latitude != null && !u.hidden && (u == me || !me.blocks(u)) && (gender == null || gender.equals(u.gender))) {
                result.add(u);
            }
        }
        result.sort(Comparator.comparingDouble(u -> Math.hypot(u.latitude - me.latitude,
                (u.longitude - me.longitude) * Math.cos(Math.toRadians(me.latitude)))));
        return result;
    }
}
