/*
 * Stand-in for VK's API server (https://api.vk.com/method/<name>), which can't be had here: an HTTPS
 * server on port 443 of the address that the JVM's settings give api.vk.com (stubs/hosts, through
 * -Djdk.net.hosts.file), serving the key of the trust store that the build makes with keytool
 * (-Djavax.net.ssl.trustStore). It answers, from the request's parameters and a small in-memory
 * state, the methods that the plug-ins call, in the shapes that their code reads; a call without a
 * token that it issued, without a required parameter, or to a method it does not know gets VK's
 * error object.
 */
package stub.vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VkApiStub {
    public static final String HOST = "api.vk.com";

    private static HttpsServer server;

    /** Issued tokens and the user each one signs in. */
    private static final Map<String, Integer> tokens = new HashMap<>();
    /** Users: id to first and last name. */
    private static final Map<Integer, String[]> users = new LinkedHashMap<>();
    /** Users who have the game. */
    private static final Set<Integer> appUsers = new HashSet<>(Arrays.asList(1, 2, 3));
    private static final Map<Integer, List<Integer>> friends = new HashMap<>();
    /** Groups: id to name, screen name and description. */
    private static final Map<Integer, String[]> groups = new LinkedHashMap<>();
    private static final Map<Integer, Set<Integer>> members = new HashMap<>();
    private static final Map<Integer, JSONObject> posts = new HashMap<>();
    private static final Map<Integer, JSONObject> appRequests = new HashMap<>();

    static {
        users.put(1, new String[]{"Anna", "Smirnova"});
        users.put(2, new String[]{"Boris", "Orlov"});
        users.put(3, new String[]{"Vera", "Lebedeva"});
        users.put(4, new String[]{"Gleb", "Sokolov"});
        users.put(5, new String[]{"Daria", "Volkova"});
        users.put(6, new String[]{"Egor", "Kozlov"});
        // Friend lists are fixed and one-sided here: user 2 lists user 1, but users 3 to 6 list no
        // one, whereas on VK friendship always goes both ways.
        friends.put(1, Arrays.asList(2, 3, 4, 5, 6));
        friends.put(2, Arrays.asList(1));
        groups.put(1001, new String[]{"Game Club", "gameclub", "News of the game"});
        groups.put(1002, new String[]{"Players", "players", "Talk between players"});
        members.put(1001, new HashSet<>());
        members.put(1002, new HashSet<>(Arrays.asList(2)));
    }

    private VkApiStub() {
    }

    /** Starts the server once for this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "vk-api-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/method/", VkApiStub::handle);
        server.start();
    }

    /** What the sign-in screen gets for a user who signs in: a new token for that user. */
    public static synchronized String issueToken(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public static synchronized JSONObject post(int postId) {
        return posts.get(postId);
    }

    public static synchronized JSONObject appRequest(int requestId) {
        return appRequests.get(requestId);
    }

    public static synchronized boolean isMember(int groupId, int userId) {
        return members.get(groupId).contains(userId);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

        String body;
        try {
            body = answer(method, params).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readParams(String query, Map<String, String> params) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** VK's reply to one call: {"response": ...} or {"error": {...}}. */
    private static synchronized JSONObject answer(String method, Map<String, String> params) throws JSONException {
        try {
            Object response = respond(method, params);
            return new JSONObject().put("response", response);
        } catch (ApiError e) {
            JSONArray requestParams = new JSONArray()
                    .put(new JSONObject().put("key", "method").put("value", method));
            for (Map.Entry<String, String> param : params.entrySet())
                if (!param.getKey().equals("access_token"))
                    requestParams.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
            return new JSONObject().put("error", new JSONObject()
                    .put("error_code", e.code)
                    .put("error_msg", e.getMessage())
                    .put("request_params", requestParams));
        }
    }

    private static Object respond(String method, Map<String, String> params) throws JSONException, ApiError {
        switch (method) {
            case "users.get": {
                int userId = signedIn(params);
                JSONArray result = new JSONArray();
                String ids = params.get("user_ids");
                for (String id : ids == null || ids.isEmpty() ? new String[]{String.valueOf(userId)} : ids.split(","))
                    result.put(user(number(id.trim(), "user_ids"), params.get("fields")));
                return result;
            }
            case "wall.post": {
                int userId = signedIn(params);
                if (isEmpty(params.get("message")) && isEmpty(params.get("attachments")))
                    throw ApiError.missing("message");
                // Post ids count up from 1 across all walls, where VK numbers posts per wall, and
                // any owner_id is stored without checking that the user may post on that wall.
                int postId = posts.size() + 1;
                posts.put(postId, new JSONObject()
                        .put("id", postId)
                        .put("from_id", userId)
                        .put("owner_id", params.containsKey("owner_id") ? number(params.get("owner_id"), "owner_id") : userId)
                        .put("message", params.get("message"))
                        .put("attachments", params.get("attachments")));
                return new JSONObject().put("post_id", postId);
            }
            case "groups.join":
            case "groups.leave": {
                int userId = signedIn(params);
                int groupId = group(required(params, "group_id"), "group_id");
                if (method.equals("groups.join"))
                    members.get(groupId).add(userId);
                else
                    members.get(groupId).remove(userId);
                return 1;
            }
            case "groups.getById": {
                int userId = signedIn(params);
                String ids = params.containsKey("group_ids") ? params.get("group_ids") : params.get("group_id");
                if (isEmpty(ids))
                    throw ApiError.missing("group_ids");
                boolean description = fields(params.get("fields")).contains("description");
                JSONArray result = new JSONArray();
                for (String id : ids.split(",")) {
                    int groupId = group(id.trim(), "group_ids");
                    String[] group = groups.get(groupId);
                    // Only id, name, screen_name, a fixed is_closed of 0, the fixed type "group",
                    // is_member and, when asked for, description are returned; VK returns more
                    // group fields when they are requested.
                    JSONObject json = new JSONObject()
                            .put("id", groupId)
                            .put("name", group[0])
                            .put("screen_name", group[1])
                            .put("is_closed", 0)
                            .put("type", "group")
                            .put("is_member", members.get(groupId).contains(userId) ? 1 : 0);
                    if (description)
                        json.put("description", group[2]);
                    result.put(json);
                }
                return result;
            }
            case "apps.getFriendsList": {
                int userId = signedIn(params);
                // "request": friends who have the game; "invite": friends who have not
                boolean withApp = "request".equals(params.get("type"));
                List<Integer> matching = new ArrayList<>();
                for (int friend : friends.getOrDefault(userId, new ArrayList<>()))
                    if (appUsers.contains(friend) == withApp)
                        matching.add(friend);
                int count = params.containsKey("count") ? number(params.get("count"), "count") : 20;
                int offset = params.containsKey("offset") ? number(params.get("offset"), "offset") : 0;
                JSONArray items = new JSONArray();
                for (int i = offset; i < matching.size() && i < offset + count; i++)
                    items.put("1".equals(params.get("extended")) ? user(matching.get(i), params.get("fields")) : matching.get(i));
                return new JSONObject().put("count", matching.size()).put("items", items);
            }
            case "apps.sendRequest": {
                int userId = signedIn(params);
                int to = number(required(params, "user_id"), "user_id");
                if (!users.containsKey(to))
                    throw ApiError.invalid("user_id");
                int requestId = appRequests.size() + 1;
                appRequests.put(requestId, new JSONObject()
                        .put("from_id", userId)
                        .put("user_id", to)
                        .put("type", params.containsKey("type") ? params.get("type") : "request")
                        .put("text", params.get("text"))
                        .put("name", params.get("name"))
                        .put("key", params.get("key")));
                return new JSONObject().put("request_id", requestId);
            }
            // The visit is not recorded anywhere; the call only checks the token and answers 1.
            case "stats.trackVisitor":
                signedIn(params);
                return 1;
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private static JSONObject user(int id, String fields) throws JSONException, ApiError {
        String[] name = users.get(id);
        if (name == null)
            throw ApiError.invalid("user_ids");
        JSONObject json = new JSONObject().put("id", id).put("first_name", name[0]).put("last_name", name[1]);
        // Of the requested fields only photo_ ones are answered, and with made-up image links on
        // the API host, while VK also answers its other user fields and serves photos from its own
        // image hosts.
        for (String field : fields(fields))
            if (field.startsWith("photo_"))
                json.put(field, "https://" + HOST + "/images/" + id + "/" + field + ".jpg");
        return json;
    }

    private static int signedIn(Map<String, String> params) throws ApiError {
        String token = params.get("access_token");
        if (isEmpty(token))
            throw new ApiError(5, "User authorization failed: no access_token passed.");
        Integer userId = tokens.get(token);
        if (userId == null)
            throw new ApiError(5, "User authorization failed: invalid access_token.");
        return userId;
    }

    private static int group(String id, String name) throws ApiError {
        int groupId = number(id, name);
        if (!groups.containsKey(groupId))
            throw ApiError.invalid(name);
        return groupId;
    }

    private static String required(Map<String, String> params, String name) throws ApiError {
        String value = params.get(name);
        if (isEmpty(value))
            throw ApiError.missing(name);
        return value;
    }

    private static int number(String value, String name) throws ApiError {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw ApiError.invalid(name);
        }
    }

    private static List<String> fields(String fields) {
        List<String> result = new ArrayList<>();
        if (fields != null)
            for (String field : fields.split(","))
                result.add(field.trim());
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }

        static ApiError missing(String name) {
            return new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " is undefined");
        }

        static ApiError invalid(String name) {
            return new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " is invalid");
        }
    }
}
