// Stand-in for the app's own backend (a push and sign-in server on App Engine, not to be had):
// a small HTTP server on loopback (the JDK's com.sun.net.httpserver) answering both of the app's
// clients, the Endpoints client PushApi (google-api-client 1.22, under /_ah/api/pushApi/v3/) and
// the Retrofit client ApiEndPoints (REST, under <herd.pushserver>herd/).
//
//   POST /_ah/api/pushApi/v3/createUser/{authInfo}       -> {"apiResponse": "<text>"}
//   POST /_ah/api/pushApi/v3/toUser/{token}/{dataJson}   -> {"apiResponse": "<text>"}
//   POST /_ah/api/pushApi/v3/toTopic/{topic}/{dataJson}  -> {"apiResponse": "<text>"}
//   POST <base>herd/create  (JSON body: the auth map)     -> {"status": 0|-1, "content": "<text>", ...}
//   POST <base>herd/push?token=...  (JSON body: a Flash)  -> {"status": 0|-1, "content": "<text>", ...}
//
// Sign-up: the auth map (authInfo is the same map as JSON text) is either the Digits OAuth echo
// headers, whose X-Verify-Credentials-Authorization value holds oauth_phone="<number>" next to an
// X-Auth-Service-Provider, or a Truecaller "payload" (base64 of a JSON holding phoneNumber) with a
// non-empty "signature". The answer is {"token": "<custom token>"} for the uid the phone names (its
// digits, so the same phone always gets the same uid); anything else answers an "Error ..." text.
// Push: every field of the JSON as a string is handed to the Messaging stand-in for that push
// token; an unknown token answers an "Error ..." text. A topic push goes to every install known.
// On the Endpoints path a failed toUser is an HTTP error (404 for an unknown token, 400 for bad
// data) with the Endpoints error body, as the real backend throws: the generated client raises it
// as an IOException, which is how PushAsyncTask learns that a push failed.
package flash.electric.backend;

import com.google.firebase.messaging.MessageRouter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushBackendServer {

    public static final String DEFAULT_ADDRESS = "http://127.0.0.1:18080/";

    /**
     * What RemoteMessage.getFrom() says for a push to a token; topic pushes say /topics/<topic>.
     */
    public static final String SENDER = "push-backend";

    private static final String ENDPOINTS = "/_ah/api/pushApi/v3/";
    private static final String REST = "herd/";
    /** Where another copy of this class asks this one to give up its address (see start). */
    private static final String STOP = "/_standin/stop";
    private static final Pattern OAUTH_PHONE = Pattern.compile("oauth_phone=\"([^\"]*)\"");

    private static final List<HttpServer> servers = new ArrayList<>();
    private static ExecutorService executor;
    private static final AtomicLong messageIds = new AtomicLong();

    private PushBackendServer() {
    }

    /**
     * Binds the host:port of the herd.pushserver property (default DEFAULT_ADDRESS), and that of
     * herd.gaeserver too when it names another one. Does nothing while running. A test runner may
     * hold this class several times (Robolectric loads it once per sandbox, e.g. per graphics
     * mode); an address still served by another copy is taken over: that copy is asked to stop.
     */
    public static synchronized void start() {
        if (!servers.isEmpty())
            return;
        Set<InetSocketAddress> addresses = new LinkedHashSet<>();
        addresses.add(addressOf(System.getProperty("herd.pushserver", DEFAULT_ADDRESS)));
        String gae = System.getProperty("herd.gaeserver");
        if (gae != null)
            addresses.add(addressOf(gae));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "push-backend");
            thread.setDaemon(true);
            return thread;
        });
        try {
            for (InetSocketAddress address : addresses) {
                HttpServer server = bind(address);
                server.createContext("/", PushBackendServer::handle);
                server.setExecutor(executor);
                startDaemon(server);
                servers.add(server);
            }
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("Push backend stand-in cannot bind " + addresses, e);
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers)
            server.stop(0);
        servers.clear();
        if (executor != null)
            executor.shutdownNow();
        executor = null;
    }

    private static HttpServer bind(InetSocketAddress address) throws IOException {
        try {
            return HttpServer.create(address, 0);
        } catch (BindException e) {
            askToStop(address);
            for (int tries = 0; ; tries++) {
                try {
                    return HttpServer.create(address, 0);
                } catch (BindException again) {
                    if (tries == 100)
                        throw again;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw again;
                    }
                }
            }
        }
    }

    /**
     * Asks whatever serves the address to stop, when it is this stand-in (STOP path).
     */
    private static void askToStop(InetSocketAddress address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http", address.getHostString(),
                    address.getPort(), STOP).openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // Not this stand-in: binding fails on.
        }
    }

    /**
     * The server's dispatcher thread takes its daemon flag from the thread that starts it.
     */
    private static void startDaemon(HttpServer server) {
        Thread starter = new Thread(server::start, "push-backend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static InetSocketAddress addressOf(String url) {
        URI uri = URI.create(url);
        if (!"http".equals(uri.getScheme()) || uri.getHost() == null)
            throw new IllegalStateException("Push backend stand-in needs an http://host:port/ address, not " + url);
        try {
            InetAddress host = InetAddress.getByName(uri.getHost());
            if (!host.isLoopbackAddress())
                throw new IllegalStateException("Push backend stand-in serves loopback only, not " + url);
            return new InetSocketAddress(host, uri.getPort() == -1 ? 80 : uri.getPort());
        } catch (IOException e) {
            throw new IllegalStateException("Unknown host in " + url, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (STOP.equals(path)) {
                send(exchange, 200, new JsonObject());
                Thread stopper = new Thread(PushBackendServer::stop, "push-backend-stop");
                stopper.setDaemon(true);
                stopper.start();
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new JsonObject());
                return;
            }
            int endpoints = path.indexOf(ENDPOINTS);
            if (endpoints >= 0) {
                String[] parts = path.substring(endpoints + ENDPOINTS.length()).split("/", -1);
                String answer = endpoints(parts);
                if (answer == null) {
                    send(exchange, 404, new JsonObject());
                    return;
                }
                if (parts[0].equals("toUser") && answer.startsWith("Error")) {
                    sendEndpointsError(exchange, answer.startsWith("Error: unknown push token") ? 404 : 400, answer);
                    return;
                }
                JsonObject bean = new JsonObject();
                bean.addProperty("apiResponse", answer);
                send(exchange, 200, bean);
            } else if (path.endsWith("/" + REST + "create")) {
                respondRest(exchange, createUser(parseMap(body(exchange))));
            } else if (path.endsWith("/" + REST + "push")) {
                String token = query(exchange.getRequestURI().getRawQuery(), "token");
                respondRest(exchange, pushToUser(token, body(exchange)));
            } else {
                send(exchange, 404, new JsonObject());
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            send(exchange, 500, error);
        } finally {
            exchange.close();
        }
    }

    /**
     * The answer text for an Endpoints call, or null for an unknown path.
     */
    private static String endpoints(String[] parts) throws UnsupportedEncodingException {
        if (parts.length == 2 && parts[0].equals("createUser"))
            return createUser(parseMap(decode(parts[1])));
        if (parts.length == 3 && parts[0].equals("toUser"))
            return pushToUser(decode(parts[1]), decode(parts[2]));
        if (parts.length == 3 && parts[0].equals("toTopic"))
            return pushToTopic(decode(parts[1]), decode(parts[2]));
        return null;
    }

    /**
     * An Endpoints error: {"error": {"errors": [{"domain", "reason", "message"}], "code", "message"}}.
     */
    private static void sendEndpointsError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", status == 404 ? "notFound" : "badRequest");
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, body);
    }

    private static void respondRest(HttpExchange exchange, String answer) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("status", answer.startsWith("Error") ? -1 : 0);
        response.addProperty("content", answer);
        response.addProperty("verified", !answer.startsWith("Error"));
        response.addProperty("debug", "push-backend stand-in");
        send(exchange, 200, response);
    }

    static String createUser(Map<String, String> auth) {
        if (auth == null)
            return "Error: authInfo is not a JSON object";
        String phone = null;
        String authorization = get(auth, "X-Verify-Credentials-Authorization");
        String payload = get(auth, "payload");
        if (authorization != null) {
            if (isBlank(get(auth, "X-Auth-Service-Provider")))
                return "Error: no X-Auth-Service-Provider in the echo headers";
            Matcher matcher = OAUTH_PHONE.matcher(authorization);
            if (!matcher.find())
                return "Error: no oauth_phone in X-Verify-Credentials-Authorization";
            phone = percentDecode(matcher.group(1));
        } else if (payload != null) {
            if (isBlank(get(auth, "signature")))
                return "Error: Truecaller payload without signature";
            phone = truecallerPhone(payload);
            if (phone == null)
                return "Error: Truecaller payload holds no phoneNumber";
        } else {
            return "Error: neither Digits echo headers nor a Truecaller payload";
        }
        String uid = phone.replaceAll("[^0-9]", "");
        if (uid.isEmpty())
            return "Error: not a phone number: " + phone;
        JsonObject answer = new JsonObject();
        answer.addProperty("token", CustomToken.mint(uid));
        return answer.toString();
    }

    static String pushToUser(String token, String dataJson) {
        Map<String, String> data = parseMap(dataJson);
        if (data == null)
            return "Error: data is not a JSON object";
        if (isBlank(token) || !MessageRouter.deliver(token, SENDER, data))
            return "Error: unknown push token " + token;
        return sent(1);
    }

    static String pushToTopic(String topic, String dataJson) {
        Map<String, String> data = parseMap(dataJson);
        if (data == null)
            return "Error: data is not a JSON object";
        int count = 0;
        for (String token : MessageRouter.tokens()) {
            if (MessageRouter.deliver(token, "/topics/" + topic, data))
                count++;
        }
        return sent(count);
    }

    private static String sent(int count) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", count);
        answer.addProperty("message_id", "0:" + messageIds.incrementAndGet());
        return answer.toString();
    }

    /**
     * A JSON object's members as strings (numbers as written, objects and arrays as JSON text,
     * nulls left out); null when text is not a JSON object.
     */
    private static Map<String, String> parseMap(String text) {
        JsonElement json;
        try {
            json = new JsonParser().parse(text);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
        if (json == null || !json.isJsonObject())
            return null;
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull())
                continue;
            map.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }

    private static String truecallerPhone(String payload) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(payload.replace('-', '+').replace('_', '/'));
            Map<String, String> profile = parseMap(new String(bytes, StandardCharsets.UTF_8));
            return profile == null ? null : profile.get("phoneNumber");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Header names are matched ignoring case.
     */
    private static String get(Map<String, String> map, String key) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key))
                return entry.getValue();
        }
        return null;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * OAuth parameter values are percent-encoded; a literal '+' stays a '+'.
     */
    private static String percentDecode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * A path segment or query value as the clients encode it (google-api-client writes a space
     * as '+').
     */
    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static String query(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null)
            return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (key.equals(name))
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
