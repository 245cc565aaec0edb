// Replacement for the app's backend (which can't be had here): a small HTTP server on port 80 of
// the loopback addresses of its known domains. Every answer is computed from the request and the
// data file server-data.json: places and rentals in the asked bounds, geocodes and scores,
// autocomplete, logins with a session cookie, favourites, leads, photo uploads, commute reach,
// plain images and pages.
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves JSON, PNG and HTML over HTTP on port 80 of each domain address in the bundled data file,
 * with one instance per loaded class that start creates. Each exchange goes through handle, which
 * parses the query, cookies and URL-encoded or multipart body into a Req, then calls route under
 * the instance lock; route picks a builder method by path, and handle chooses content type and
 * status from the kind of object returned. The data JSON is only read, while sessions, favourites,
 * added places and reviews, the id counter and the request log are in-memory state changed by
 * login, upload and favourite requests. Scores, geocodes and commute times are computed anew from
 * the data on every request.
 */
public class LocalServer {
    /**
     * Read from the classpath root because of the leading slash; if the resource is absent the
     * stream is null and the constructor fails with a NullPointerException.
     */
    public static final String DATA = "/server-data.json";
    /**
     * The single instance, set and read only inside the synchronized start.
     */
    private static LocalServer running;

    /**
     * No route changes it: domain and listingDetails copy what they alter, and added places and
     * reviews live in their own lists.
     */
    final JsonObject data;
    /**
     * serializeNulls makes properties set to null, such as place_page_url of an external place or
     * a null listing column, appear as null instead of being dropped.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Holds only the servers whose bind succeeded.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /** session cookie -> user; user -> favourite listings (positional form). */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /**
     * Keyed by the user's display_id; each fbat login creates a new user with a fresh id, so a
     * later login starts with an empty list here.
     */
    private final Map<String, JsonArray> favorites = new HashMap<>();
    /** Places added by photo uploads, and their reviews and photos. */
    private final List<JsonObject> addedPlaces = new ArrayList<>();
    /**
     * Upload reviews; each has place_id -1 from the first upload step until the second step
     * assigns its place.
     */
    private final List<JsonObject> addedReviews = new ArrayList<>();
    /**
     * One counter for review ids, added place ids and user ids (as "u" plus the number), so no two
     * of them share a number within a run.
     */
    private int nextId = 1000;
    /** Every request line served, in order, for the start command's report. */
    public final List<String> log = new ArrayList<>();

    /**
     * Package-private; start is the path that also binds the servers, and the try closes the
     * resource stream.
     */
    LocalServer() throws IOException {
        try (InputStream in = LocalServer.class.getResourceAsStream(DATA)) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Starts the server once per JVM; a server already bound by another class loader is used as it is. */
    public static synchronized LocalServer start() throws IOException {
        // The check and the assignment both run under the class lock, so concurrent callers get
        // the same instance.
        if (running == null) {
            // Set before image draws with java.awt, so PNG rendering runs without a display.
            System.setProperty("java.awt.headless", "true");
            LocalServer server = new LocalServer();
            for (JsonElement d : server.data.getAsJsonArray("domains")) {
                try {
                    // Only BindException is caught below; any other IOException here, such as for
                    // a domain that cannot be bound at all, leaves running null and propagates to
                    // the caller.
                    HttpServer http = HttpServer.create(new InetSocketAddress(d.getAsJsonObject().get("domain").getAsString(), 80), 50);
                    http.createContext("/", server::handle);
                    // Daemon threads, so open servers do not keep the JVM alive after the program
                    // ends.
                    http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "local-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    http.start();
                    server.servers.add(http);
                } catch (BindException e) {
                    // Bound already in this JVM by another sandbox's copy of this class.
                }
            }
            // Set even when every domain was already bound, so later calls return this instance
            // without retrying the binds.
            running = server;
        }
        return running;
    }

    /** The first known domain, as the app's RequestDomain JSON. */
    public static String localDomainJson() throws IOException {
        // The second start call returns the same instance; the first entry always matches in
        // domain, so the result is never null.
        return start().domain(start().data.getAsJsonArray("domains").get(0).getAsJsonObject().get("domain").getAsString()).toString();
    }

    /**
     * Matches host exactly against each entry's domain string and returns a deep copy, so the
     * added fields never reach data. The added fields send static assets and place CDN requests to
     * plain http on the same host; null means the host is not listed.
     */
    JsonObject domain(String host) {
        for (JsonElement e : data.getAsJsonArray("domains")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("domain").getAsString().equals(host)) {
                JsonObject out = copy(d).getAsJsonObject();
                out.addProperty("supports_https", false);
                out.addProperty("static_asset_host", "http://" + host);
                JsonArray cdn = new JsonArray();
                cdn.add(new JsonPrimitive("http://" + host));
                out.add("place_cdn_urls", cdn);
                return out;
            }
        }
        return null;
    }

    // ---- HTTP plumbing ----

    static class Req {
        /**
         * host is the local socket's IP text, not the Host header, so every URL built from it
         * names the address the request arrived on; cookie is the session cookie value and cookies
         * the raw header.
         */
        String method, path, host, cookie, cookies, location;
        /**
         * Both maps start empty, so routes may call get and getOrDefault on them without null
         * checks; a missing key gives null.
         */
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        byte[] body;
        /**
         * Routes set setCookie and location; handle turns them into headers, and a non-null
         * location makes the status 302.
         */
        String setCookie;
    }

    /**
     * Splits on & then on the first =; a pair without = gets an empty value, a repeated key keeps
     * its last value, and null or empty input gives an empty map. Example: "a=1&b&c=x%20y" gives
     * a=1, b="", c="x y".
     */
    static Map<String, String> parseQuery(String q) {
        Map<String, String> out = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return out;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(key), decode(value));
        }
        return out;
    }

    static String decode(String s) {
        // Decodes %XX escapes as UTF-8 and + as a space; a malformed escape such as a lone %
        // throws IllegalArgumentException.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        // The local IP address, later put into generated URLs, so replies point back at the domain
        // address that was contacted.
        req.host = ex.getLocalAddress().getAddress().getHostAddress();
        req.cookies = ex.getRequestHeaders().getFirst("Cookie");
        req.cookie = sessionCookie(req.cookies, "session");
        req.query = parseQuery(ex.getRequestURI().getRawQuery());
        // Reads the whole body into memory before routing.
        req.body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            // The boundary is the header text after boundary= up to its end.
            req.form = parseMultipart(req.body, type.substring(type.indexOf("boundary=") + 9));
        } else if (req.body.length > 0) {
            // Any other non-empty body is decoded as URL-encoded pairs, whatever its declared
            // type.
            req.form = parseQuery(new String(req.body, StandardCharsets.UTF_8));
        }
        synchronized (this) {
            log.add(req.method + " " + req.host + ex.getRequestURI());
        }
        Object reply;
        try {
            // Routes read and write the shared maps, lists and counter, so this lock makes
            // requests run one at a time.
            synchronized (this) {
                reply = route(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = null;
        }
        byte[] out;
        String contentType;
        // The reply's class picks the content type: byte[] from the image routes as PNG, Page as
        // HTML, anything else as a JsonElement.
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            contentType = "image/png";
        } else if (reply instanceof Page) {
            out = ((Page) reply).html.getBytes(StandardCharsets.UTF_8);
            contentType = "text/html; charset=utf-8";
        } else {
            out = reply == null ? new byte[0] : gson.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
            contentType = "application/json";
        }
        if (req.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", req.setCookie);
        }
        if (req.location != null) {
            ex.getResponseHeaders().add("Location", req.location);
        }
        ex.getResponseHeaders().add("Content-Type", contentType);
        // 302 when a route set location, 404 for a null reply, 200 otherwise; -1 tells the server
        // there is no body when out is empty.
        ex.sendResponseHeaders(req.location != null ? 302 : reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        // Closing the body stream completes the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Wraps HTML so handle can tell it apart from JSON replies.
     */
    static class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }
    }

    /**
     * Matches whole cookie names, because the test is name followed by =, so openid_session=… does
     * not count as session. Example: header "a=1; session=\"abc\"" gives abc with the quotes
     * removed; a null header or absent name gives null.
     */
    static String sessionCookie(String header, String name) {
        if (header == null) return null;
        for (String c : header.split(";\\s*")) {
            if (c.startsWith(name + "=")) return c.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    /**
     * Decoding as ISO-8859-1 maps each byte to one char, so binary photo data survives the string
     * split. A part counts only when its name, with an optional filename, is followed straight by
     * the blank line, so a part that has another header line such as Content-Type is skipped.
     */
    static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> out = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            Matcher m = Pattern.compile("name=\"([^\"]+)\"(?:;\\s*filename=\"[^\"]*\")?\r\n\r\n").matcher(part);
            if (m.find()) {
                String value = part.substring(m.end());
                // Only the CRLF before the next boundary belongs to it; the rest is the value.
                value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
                // For the photo field only its length is stored, as text; with one char per byte
                // this is the upload size, for example "2048", which placeReview reads as a photo
                // being present when above 0. Other fields are re-decoded from their bytes as
                // UTF-8.
                out.put(m.group(1), m.group(1).equals("photo") ? String.valueOf(value.length()) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    // ---- routes ----

    Object route(Req r) {
        String p = r.path;
        // The path without its leading slash, split on /: "/api/listing/42" gives api, listing,
        // 42. A trailing empty segment is dropped, so "/api/listing/" has no parts[2] and ends as
        // a 404.
        String[] parts = p.substring(1).split("/");
        // Checks run in order and the first match wins, so /auth/login and /auth/logout must come
        // before the general /auth/ prefix.
        if (p.equals("/api/domains")) return domains();
        if (p.equals("/api/place_categories")) return placeCategories();
        if (p.equals("/api/partners")) return data.get("partners");
        if (p.equals("/api/places")) return places(r);
        if (p.equals("/api/data")) return getData(r);
        if (p.equals("/api/rentals")) return rentals(r);
        if (p.startsWith("/api/listing/")) return listingDetails(r, parts[2]);
        if (p.startsWith("/api/lead/")) return lead(r, parts[2]);
        if (p.equals("/api/commute")) return commute(r);
        if (p.equals("/api/autocomplete")) return autocomplete(r);
        // Only /api/place/<id>/<part> with exactly four segments; a non-numeric id throws and
        // becomes a 404.
        if (p.startsWith("/api/place/") && parts.length == 4) return placePart(r, Integer.parseInt(parts[2]), parts[3]);
        if (p.equals("/api/place_review")) return placeReview(r);
        if (p.startsWith("/api/favorites/")) return favorites(r, parts[2]);
        if (p.equals("/auth/login")) return login(r);
        if (p.equals("/auth/logout")) return logout(r);
        if (p.startsWith("/auth/")) return authPage(r);
        // The colour comes from the file name, so the same icon name always gives the same colour.
        if (p.startsWith("/icons/") || p.startsWith("/pins/")) return image(32, 32, colorOf(parts[1]));
        // Example: /badges/72.png asks for a badge for the score 72.
        if (p.startsWith("/badges/")) return badge(Integer.parseInt(parts[1].replace(".png", "")));
        if (p.equals("/staticmap")) return staticMap(r);
        if (p.startsWith("/photos/") || p.startsWith("/avatars/") || p.startsWith("/floorplans/") || p.startsWith("/ratings/")) return image(120, 90, colorOf(parts[1]));
        // parts[2] is the file name; the listing id in parts[1] is not used.
        if (p.startsWith("/listing_images/")) return listingImage(parts[2]);
        // Any path whose first segment is two capital letters, such as /XY/Town or
        // /XY/Town/Old_Port, is a neighbourhood page.
        if (parts.length >= 2 && parts[0].matches("[A-Z]{2}")) return hoodPage(r, parts);
        return null;
    }

    /**
     * One decorated entry per domain, in data order.
     */
    JsonArray domains() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("domains")) out.add(domain(e.getAsJsonObject().get("domain").getAsString()));
        return out;
    }

    /**
     * Both sets reuse data's arrays directly rather than copies.
     */
    JsonObject placeCategories() {
        JsonObject out = new JsonObject();
        for (String set : new String[]{"positive", "negative"}) {
            JsonObject s = new JsonObject();
            s.add("categories", data.getAsJsonObject("categories").getAsJsonArray(set));
            out.add(set, s);
        }
        return out;
    }

    /** Top-level category of a category id, or the id itself. */
    JsonObject topCategory(int categoryId) {
        for (String set : new String[]{"positive", "negative"}) {
            for (JsonElement e : data.getAsJsonObject("categories").getAsJsonArray(set)) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("id").getAsInt() == categoryId) return c;
                if (c.has("children")) for (JsonElement ch : c.getAsJsonArray("children"))
                    if (ch.getAsJsonObject().get("id").getAsInt() == categoryId) return c;
            }
        }
        return null;
    }

    /**
     * A fresh list on each call: data places first, then uploaded places.
     */
    List<JsonObject> allPlaces() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("places")) out.add(e.getAsJsonObject());
        out.addAll(addedPlaces);
        return out;
    }

    /**
     * A field missing from the place is written as null. An unknown top category gives the icon
     * "place"; n_likes counts the place's reviews, from the data and from uploads. Requires
     * category_id.
     */
    JsonObject placeJson(JsonObject p, String host) {
        JsonObject out = new JsonObject();
        for (String f : new String[]{"id", "category_id", "name", "lat", "lng", "address", "phone"}) out.add(f, p.get(f));
        JsonObject top = topCategory(p.get("category_id").getAsInt());
        out.addProperty("icon", top == null ? "place" : top.get("icon").getAsString());
        boolean external = p.has("external_only") && p.get("external_only").getAsBoolean();
        out.addProperty("place_page_url", external ? null : "http://" + host + "/place/" + p.get("id").getAsInt());
        out.addProperty("n_likes", reviewsOf(p.get("id").getAsInt()).size());
        return out;
    }

    /**
     * Double.parseDouble trims spaces, so "37.5, -122.25" parses as well as "37.5,-122.25".
     */
    static double[] point(String s) {
        String[] ll = s.split(",");
        return new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double lat(JsonObject o) {
        return o.get("lat").getAsDouble();
    }

    static double lng(JsonObject o) {
        return o.get("lng").getAsDouble();
    }

    /**
     * Bounds are inclusive and do not wrap round the antimeridian, so sw must have the lower
     * longitude.
     */
    static boolean inside(double lat, double lng, double[] sw, double[] ne) {
        return lat >= sw[0] && lat <= ne[0] && lng >= sw[1] && lng <= ne[1];
    }

    /**
     * Requires the sw, ne and center query values. Places in the bounds are sorted by distance
     * from center, then grouped under their top category; since LinkedHashMap keeps insertion
     * order, categories appear in the order of their nearest place. Each place's category must
     * resolve through topCategory.
     */
    JsonObject places(Req r) {
        double[] sw = point(r.query.get("sw")), ne = point(r.query.get("ne")), center = point(r.query.get("center"));
        Map<Integer, JsonObject> byCategory = new LinkedHashMap<>();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : allPlaces()) if (inside(lat(p), lng(p), sw, ne)) found.add(p);
        found.sort(Comparator.comparingDouble(p -> distance(center[0], center[1], lat(p), lng(p))));
        for (JsonObject p : found) {
            JsonObject top = topCategory(p.get("category_id").getAsInt());
            JsonObject category = byCategory.computeIfAbsent(top.get("id").getAsInt(), id -> {
                JsonObject c = new JsonObject();
                c.addProperty("id", id);
                c.add("name", top.get("name"));
                c.add("icon", top.get("icon"));
                c.add("places", new JsonArray());
                return c;
            });
            category.getAsJsonArray("places").add(placeJson(p, r.host));
        }
        JsonObject out = new JsonObject();
        JsonArray categories = new JsonArray();
        byCategory.values().forEach(categories::add);
        out.add("categories", categories);
        return out;
    }

    // ---- scores and geocoding ----

    JsonObject nearestHood(double lat, double lng) {
        JsonObject best = null;
        for (JsonElement e : data.getAsJsonArray("neighborhoods")) {
            JsonObject h = e.getAsJsonObject();
            if (best == null || distance(lat, lng, lat(h), lng(h)) < distance(lat, lng, lat(best), lng(best))) best = h;
        }
        return best;
    }

    /** Score 0-100 from what lies near a point: each place within 1.6 km counts, nearer ones more. */
    int walkScore(double lat, double lng) {
        double sum = 0;
        for (JsonObject p : allPlaces()) {
            double d = distance(lat, lng, lat(p), lng(p));
            JsonObject top = topCategory(p.get("category_id").getAsInt());
            boolean negative = top != null && top.get("id").getAsInt() >= 9;
            if (d < 1600 && !negative) sum += 12 * (1 - d / 1600);
        }
        return (int) Math.min(100, Math.round(sum));
    }

    /**
     * Each stop within 2 km adds up to 45 points, falling linearly to 0 at 2 km. Example: two
     * stops 500 m away add 33.75 each, 67.5 in all, which rounds to 68.
     */
    int transitScore(double lat, double lng) {
        double sum = 0;
        for (JsonElement e : data.getAsJsonArray("transit_stops")) {
            double d = distance(lat, lng, lat(e.getAsJsonObject()), lng(e.getAsJsonObject()));
            if (d < 2000) sum += 45 * (1 - d / 2000);
        }
        return (int) Math.min(100, Math.round(sum));
    }

    /**
     * Example: 95 gives the first text, 75 the second, 55 the third, 49 the last.
     */
    static String description(int score) {
        return score >= 90 ? "Daily errands do not require a car" : score >= 70 ? "Most errands can be done on foot"
                : score >= 50 ? "Some errands can be done on foot" : "Most errands require a car";
    }

    /** A "lat, lng" point, or an address (also "Near" one, as addressNear gives it), place name or neighbourhood name from the data, or null. */
    double[] geocode(String text) {
        // Lower-cased and stripped of a leading "near ", so addressNear's "Near <address>" output
        // matches the place whose address it came from.
        String t = text.trim().toLowerCase(Locale.US).replaceFirst("^near ", "");
        if (t.isEmpty()) return null;
        // Coordinates are tried first, then place addresses by prefix and names exactly, then
        // listing addresses in column 16 by prefix, then neighbourhood names with underscores read
        // as spaces; the first hit in data order wins.
        if (t.matches("-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?")) return point(t);
        for (JsonObject p : allPlaces()) {
            if (p.get("address").getAsString().toLowerCase(Locale.US).startsWith(t) || p.get("name").getAsString().toLowerCase(Locale.US).equals(t))
                return new double[]{lat(p), lng(p)};
        }
        for (JsonElement e : data.getAsJsonArray("listings")) {
            JsonArray l = e.getAsJsonArray();
            if (l.get(16).getAsString().toLowerCase(Locale.US).startsWith(t)) return new double[]{l.get(1).getAsDouble(), l.get(2).getAsDouble()};
        }
        for (JsonElement e : data.getAsJsonArray("neighborhoods")) {
            JsonObject h = e.getAsJsonObject();
            String name = h.get("hood").getAsString().replace('_', ' ').toLowerCase(Locale.US);
            if (t.equals(name) || t.startsWith(name + ",")) return new double[]{lat(h), lng(h)};
        }
        return null;
    }

    /**
     * Takes the nearest place with a non-empty address; when none exists or it is over 500 m away,
     * gives the coordinates with five decimals and a dot separator. Example: nearest at 800 m from
     * 37.5, -122.25 gives "37.50000, -122.25000".
     */
    String addressNear(double lat, double lng) {
        JsonObject best = null;
        for (JsonObject p : allPlaces()) {
            if (!p.get("address").getAsString().isEmpty() && (best == null || distance(lat, lng, lat(p), lng(p)) < distance(lat, lng, lat(best), lng(best)))) best = p;
        }
        return best == null || distance(lat, lng, lat(best), lng(best)) > 500
                ? String.format(Locale.US, "%.5f, %.5f", lat, lng) : "Near " + best.get("address").getAsString();
    }

    /**
     * Either address, geocoded, or both lat and lng are required. An unknown address is answered
     * with an error object and status 200. The fields list picks which parts are built; unknown
     * names are skipped, and no fields gives an empty object.
     */
    JsonObject getData(Req r) {
        double[] at;
        String address = r.query.get("address");
        if (address != null) {
            at = geocode(address);
            if (at == null) {
                JsonObject out = new JsonObject();
                out.addProperty("error", "Address not found: " + address);
                return out;
            }
        } else {
            at = new double[]{Double.parseDouble(r.query.get("lat")), Double.parseDouble(r.query.get("lng"))};
        }
        JsonObject out = new JsonObject();
        for (String field : r.query.getOrDefault("fields", "").split(",")) {
            switch (field) {
                case "gd": {
                    JsonObject gd = new JsonObject();
                    gd.addProperty("lat", at[0]);
                    gd.addProperty("lng", at[1]);
                    // The address text is echoed as typed; only a lat/lng request gets a derived
                    // address.
                    gd.addProperty("display_address", address != null ? address : addressNear(at[0], at[1]));
                    out.add("gd", gd);
                    break;
                }
                case "sch": {
                    // Requires at least one neighbourhood in the data, since the result is used
                    // without a null check.
                    JsonObject h = nearestHood(at[0], at[1]);
                    JsonObject sch = new JsonObject();
                    sch.add("state", named("abbr", h.get("state").getAsString()));
                    sch.add("city", named("name", h.get("city").getAsString()));
                    sch.add("hood", named("name", h.get("hood").getAsString()));
                    out.add("sch", sch);
                    break;
                }
                case "ws": {
                    int score = walkScore(at[0], at[1]);
                    JsonObject ws = new JsonObject();
                    ws.addProperty("galmevia", score);
                    ws.addProperty("description", description(score));
                    out.add("ws", ws);
                    break;
                }
                case "ts":
                    out.add("ts", named("transit_score", transitScore(at[0], at[1])));
                    break;
                case "bs":
                    // Example: a walk score of 71 and a transit score of 68 give 70.0.
                    out.add("bs", named("bikescore", (walkScore(at[0], at[1]) + transitScore(at[0], at[1])) / 2.0 + 0.5));
                    break;
                default:
            }
        }
        return out;
    }

    /**
     * value must be a Number or a String; anything else throws ClassCastException.
     */
    static JsonObject named(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    // ---- rentals ----

    JsonArray listingJson(JsonArray l, String host) {
        JsonArray out = new JsonArray();
        String id = l.get(0).getAsString();
        double lat = l.get(1).getAsDouble(), lng = l.get(2).getAsDouble();
        for (int i = 0; i < l.size(); i++) {
            out.add(i == 11 && !l.get(i).isJsonNull() ? new JsonPrimitive("http://" + host + "/listing_images/" + id + "/full.png")
                    : i == 7 ? new JsonPrimitive(walkScore(lat, lng)) : i == 13 ? new JsonPrimitive(transitScore(lat, lng)) : l.get(i));
        }
        return out;
    }

    /**
     * Deep copy by serialising to text and parsing it back.
     */
    static JsonElement copy(JsonElement e) {
        return new JsonParser().parse(e.toString());
    }

    /**
     * Compares column 0 as text; returns the data's own array, so callers can compare rows by
     * identity.
     */
    JsonArray listingById(String id) {
        for (JsonElement e : data.getAsJsonArray("listings")) if (e.getAsJsonArray().get(0).getAsString().equals(id)) return e.getAsJsonArray();
        return null;
    }

    /** The rentals query, as RentalFilterActivity and Constants build it, decides which listings pass. */
    JsonObject rentals(Req r) {
        // The form field query is itself URL-encoded, and its filter value is encoded once more.
        // Example: query decodes to "sw=37.7,-122.5&ne=37.8,-122.4&filter=4%3D500%3A2000", whose
        // filter decodes to 4=500:2000. A missing query leaves sw absent, point throws, and the
        // request ends as 404.
        Map<String, String> query = parseQuery(r.form.get("query"));
        double[] sw = point(query.get("sw")), ne = point(query.get("ne"));
        Map<String, String> filter = parseQuery(query.getOrDefault("filter", ""));
        int max = Integer.parseInt(r.form.getOrDefault("max", "100"));
        JsonArray results = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("listings")) {
            JsonArray l = listingJson(e.getAsJsonArray(), r.host);
            // Every listing is still converted, but rows past max are not added; results keep data
            // order and count equals their number.
            if (results.size() < max && inside(l.get(1).getAsDouble(), l.get(2).getAsDouble(), sw, ne) && passes(l, filter)) results.add(l);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.addProperty("count", results.size());
        return out;
    }

    /** Keys are RentalAttribute ordinals: ranges "min:max" (top values 5000 rent, 5 beds, 100 score open-ended) or flags "1"/"0". */
    static boolean passes(JsonArray l, Map<String, String> filter) {
        // Each key is used directly as the listing column index; a non-numeric key throws and the
        // request ends as 404.
        for (Map.Entry<String, String> f : filter.entrySet()) {
            int column = Integer.parseInt(f.getKey());
            String v = f.getValue();
            if (v.contains(":")) {
                // A listing spans the lowest and highest values of that column over its floor
                // plans, falling back to its own column when a plan row is too short or when there
                // are no plans; it passes when the span meets min..max, ignoring max when
                // open-topped. Example: rent filter 1000:1200 with plans at 1300 and 1500 gives lo
                // 1300 > 1200, so it fails; with plans at 900 and 1500 it passes.
                double min = Double.parseDouble(v.split(":")[0]), max = Double.parseDouble(v.split(":")[1]);
                boolean openTop = (column == 4 && max >= 5000) || (column == 3 && max >= 5) || (column == 7 && max >= 100);
                double lo = Double.MAX_VALUE, hi = -1;
                JsonArray plans = l.get(15).getAsJsonArray();
                if (plans.size() == 0) {
                    lo = hi = l.get(column).getAsDouble();
                }
                for (JsonElement plan : plans) {
                    double value = column < plan.getAsJsonArray().size() ? plan.getAsJsonArray().get(column).getAsDouble() : l.get(column).getAsDouble();
                    lo = Math.min(lo, value);
                    hi = Math.max(hi, value);
                }
                if (hi < min || (!openTop && lo > max)) return false;
            } else if (v.equals("1")) {
                JsonElement value = l.get(column);
                if (value.isJsonNull() || (value.getAsJsonPrimitive().isNumber() && value.getAsDouble() == 0)) return false;
            }
        }
        return true;
    }

    /**
     * Needs both the listing row and its listing_details entry, else 404.
     */
    JsonObject listingDetails(Req r, String id) {
        JsonArray l = listingById(id);
        JsonObject d = data.getAsJsonObject("listing_details").getAsJsonObject(id);
        if (l == null || d == null) return null;
        double lat = l.get(1).getAsDouble(), lng = l.get(2).getAsDouble();
        JsonObject out = new JsonObject();
        JsonArray images = new JsonArray();
        // Three photo URLs when column 11 is not null, none otherwise.
        if (!l.get(11).isJsonNull()) for (int i = 0; i < 3; i++) images.add(new JsonPrimitive("http://" + r.host + "/photos/" + id + "_" + i + ".png"));
        out.add("images", images);
        out.addProperty("dogs", l.get(8).getAsInt() == 1);
        out.addProperty("cats", l.get(9).getAsInt() == 1);
        for (String f : new String[]{"description", "amenities", "email", "phone", "source_name"}) out.add(f, d.get(f));
        out.add("address", l.get(16));
        out.add("title", l.get(17));
        out.addProperty("source", "http://" + r.host + "/listing/" + id);
        out.addProperty("share_url", "http://" + r.host + "/listing/" + id);
        out.addProperty("lat", lat);
        out.addProperty("lng", lng);
        int ws = walkScore(lat, lng), ts = transitScore(lat, lng);
        out.addProperty("ws", ws);
        out.addProperty("ts", ts);
        // Integer division here: 71 and 68 give 69.
        out.addProperty("bs", (ws + ts) / 2);
        JsonArray plans = new JsonArray();
        int n = 0;
        for (JsonElement e : d.getAsJsonArray("floorplans")) {
            JsonObject plan = copy(e).getAsJsonObject();
            JsonArray planImages = new JsonArray();
            // Every image of one plan gets the same URL, since it carries the plan's index n and
            // not the image's own index.
            for (JsonElement ignored : plan.getAsJsonArray("images")) planImages.add(new JsonPrimitive("http://" + r.host + "/floorplans/" + id + "_" + n + ".png"));
            plan.add("images", planImages);
            plans.add(plan);
            n++;
        }
        JsonObject property = new JsonObject();
        property.add("floorplans", plans);
        JsonObject init = new JsonObject();
        init.add("property", property);
        out.add("floorplans_app_init", init);
        return out;
    }

    JsonObject lead(Req r, String id) {
        JsonObject out = new JsonObject();
        JsonArray l = listingById(id);
        String email = r.form.getOrDefault("email", ""), name = r.form.getOrDefault("first_name", "");
        if (l == null) {
            out.addProperty("status", "failure");
            out.addProperty("reason", "This listing is no longer available.");
        } else if (name.trim().isEmpty()) {
            out.addProperty("status", "failure");
            out.addProperty("reason", "Please enter your name.");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            out.addProperty("status", "failure");
            out.addProperty("reason", "Please enter a valid email address.");
        } else {
            out.addProperty("status", "success");
            JsonArray nearby = new JsonArray();
            if (!"1".equals(r.form.get("similar"))) {
                for (JsonElement e : data.getAsJsonArray("listings")) {
                    JsonArray other = e.getAsJsonArray();
                    // other != l compares identity, which works because listingById returns the
                    // data's own row object.
                    if (other != l && distance(l.get(1).getAsDouble(), l.get(2).getAsDouble(), other.get(1).getAsDouble(), other.get(2).getAsDouble()) < 2000)
                        nearby.add(listingJson(other, r.host));
                }
            }
            out.add("nearby", nearby);
        }
        return out;
    }

    // ---- commute ----

    /** Speeds in metres per second. */
    static double speed(String mode) {
        // Anything not named, "walk" included, uses walking speed.
        switch (mode) {
            case "drive": return 11.0;
            case "bike": return 4.5;
            default: return 1.4;
        }
    }

    /** [lat, lng, seconds] tuples of the points reachable within an hour, the origin first. */
    JsonArray commute(Req r) {
        // Requires origin; mode defaults to walk.
        double[] o = point(r.query.get("origin"));
        String mode = r.query.getOrDefault("mode", "walk");
        JsonArray out = new JsonArray();
        out.add(tuple(o[0], o[1], 0));
        if (mode.equals("transit")) {
            // Walk to each stop, then ride between stops at 9 m/s.
            for (JsonElement e : data.getAsJsonArray("transit_stops")) {
                JsonObject board = e.getAsJsonObject();
                // Stops that take over 1200 s to walk to, about 1680 m at 1.4 m/s, are skipped.
                // Every reachable pair of boarding stop and stop adds a tuple, so one stop can
                // appear several times, and the boarding stop appears with just the walk time.
                double walk = distance(o[0], o[1], lat(board), lng(board)) / 1.4;
                if (walk > 1200) continue;
                for (JsonElement f : data.getAsJsonArray("transit_stops")) {
                    JsonObject stop = f.getAsJsonObject();
                    double seconds = walk + distance(lat(board), lng(board), lat(stop), lng(stop)) / 9.0;
                    if (seconds <= 3600) out.add(tuple(lat(stop), lng(stop), seconds));
                }
            }
        } else {
            // A 13 × 13 grid minus the origin gives 168 points, 0.004 degrees apart in latitude,
            // about 445 m; the longitude step is divided by the cosine of the latitude so
            // east-west spacing matches. Example: a corner point about 3.77 km away takes about
            // 2696 s walking and about 343 s driving.
            double step = 0.004;
            for (int i = -6; i <= 6; i++) {
                for (int j = -6; j <= 6; j++) {
                    if (i == 0 && j == 0) continue;
                    double lat = o[0] + i * step, lng = o[1] + j * step / Math.cos(Math.toRadians(o[0]));
                    double seconds = distance(o[0], o[1], lat, lng) / speed(mode);
                    if (seconds <= 3600) out.add(tuple(lat, lng, seconds));
                }
            }
        }
        return out;
    }

    /**
     * Seconds are rounded to a whole number.
     */
    static JsonArray tuple(double lat, double lng, double seconds) {
        JsonArray t = new JsonArray();
        t.add(new JsonPrimitive(lat));
        t.add(new JsonPrimitive(lng));
        t.add(new JsonPrimitive(Math.round(seconds)));
        return t;
    }

    // ---- autocomplete ----

    JsonObject autocomplete(Req r) {
        // Case-insensitive: a place matches when its name contains the input or its address starts
        // with it; an empty input matches nothing and answers ZERO_RESULTS. Without location the
        // data order is kept; with it matches are sorted by distance, and at most five are
        // returned.
        String input = r.query.getOrDefault("input", "").toLowerCase(Locale.US);
        double[] near = r.query.containsKey("location") ? point(r.query.get("location")) : null;
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject p : allPlaces()) {
            if (!input.isEmpty() && (p.get("name").getAsString().toLowerCase(Locale.US).contains(input)
                    || p.get("address").getAsString().toLowerCase(Locale.US).startsWith(input))) matches.add(p);
        }
        if (near != null) matches.sort(Comparator.comparingDouble(p -> distance(near[0], near[1], lat(p), lng(p))));
        JsonArray predictions = new JsonArray();
        for (JsonObject p : matches.subList(0, Math.min(5, matches.size()))) {
            JsonObject prediction = new JsonObject();
            // placeReview reads this ref-<id> form back from a picked suggestion.
            prediction.addProperty("reference", "ref-" + p.get("id").getAsInt());
            JsonArray terms = new JsonArray();
            // The first term is the name when the name matched, otherwise the address's first
            // comma piece; every address piece follows. Example: address "12 Main St, Springfield"
            // matched by "12 ma" gives 12 Main St, 12 Main St, Springfield.
            boolean byAddress = !p.get("name").getAsString().toLowerCase(Locale.US).contains(input);
            terms.add(named("value", byAddress ? p.get("address").getAsString().split(",")[0] : p.get("name").getAsString()));
            for (String part : p.get("address").getAsString().split(",\\s*")) terms.add(named("value", part));
            prediction.add("terms", terms);
            predictions.add(prediction);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        out.add("predictions", predictions);
        return out;
    }

    // ---- places: reviews, photos, business data, uploads ----

    JsonObject placeById(int id) {
        // Searches data places first, then uploaded ones; the first id match wins.
        for (JsonObject p : allPlaces()) if (p.get("id").getAsInt() == id) return p;
        return null;
    }

    List<JsonObject> reviewsOf(int placeId) {
        List<JsonObject> out = new ArrayList<>();
        // Uploaded reviews still at place_id -1 belong to no place until the second upload step.
        for (JsonElement e : data.getAsJsonArray("reviews")) if (e.getAsJsonObject().get("place_id").getAsInt() == placeId) out.add(e.getAsJsonObject());
        for (JsonObject review : addedReviews) if (review.get("place_id").getAsInt() == placeId) out.add(review);
        return out;
    }

    Object placePart(Req r, int id, String part) {
        JsonObject place = placeById(id);
        if (place == null) return null;
        List<JsonObject> reviews = reviewsOf(id);
        switch (part) {
            case "reviews": {
                JsonArray comments = new JsonArray();
                int n = 0;
                for (JsonObject review : reviews) {
                    JsonObject c = new JsonObject();
                    // Reviews without their own id get id × 100 plus position: the third review of
                    // place 7 gets 702.
                    c.addProperty("id", review.has("id") ? review.get("id").getAsInt() : id * 100 + n);
                    c.add("name", review.get("name"));
                    c.add("comment", review.get("comment"));
                    c.add("date", review.get("date"));
                    c.addProperty("avatar", "http://" + r.host + "/avatars/" + review.get("name").getAsString() + ".png");
                    c.add("has_photo", review.get("photo"));
                    c.addProperty("n_likes", 0);
                    c.addProperty("user_does_like", false);
                    comments.add(c);
                    n++;
                }
                JsonObject reviewsJson = new JsonObject();
                reviewsJson.add("comments", comments);
                reviewsJson.addProperty("n_likes", comments.size());
                reviewsJson.addProperty("user_does_like", false);
                JsonObject out = new JsonObject();
                out.add("place", new JsonObject());
                out.add("reviews", reviewsJson);
                return out;
            }
            case "photos": {
                JsonArray urls = new JsonArray();
                int n = 0;
                for (JsonObject review : reviews) {
                    // n counts every review, so indexes skip reviews without a photo: photo, none,
                    // photo gives _0 and _2.
                    if (review.get("photo").getAsBoolean()) urls.add(new JsonPrimitive("http://" + r.host + "/photos/" + id + "_" + n + ".png?w=" + r.query.get("width")));
                    n++;
                }
                return urls;
            }
            case "yelp": {
                JsonArray businesses = new JsonArray();
                JsonElement yelp = place.get("yelp");
                // One business entry when the place has a non-null yelp object, whose rating picks
                // the rating image; otherwise the list is empty.
                if (yelp != null && !yelp.isJsonNull()) {
                    JsonObject b = new JsonObject();
                    b.add("review_count", yelp.getAsJsonObject().get("review_count"));
                    b.addProperty("rating_img_url", "http://" + r.host + "/ratings/" + yelp.getAsJsonObject().get("rating").getAsInt() + ".png");
                    b.addProperty("mobile_url", "http://" + r.host + "/business/" + id);
                    businesses.add(b);
                }
                JsonObject out = new JsonObject();
                out.add("businesses", businesses);
                return out;
            }
            default:
                return null;
        }
    }

    /** First step: the photo with a partial place; second step: the chosen place and comment. */
    JsonObject placeReview(Req r) {
        // Needs a session cookie that maps to a user; otherwise 404.
        JsonObject user = r.cookie == null ? null : sessions.get(r.cookie);
        if (user == null) return null;
        JsonObject out = new JsonObject();
        // First step: records a review with a fresh id, no place (-1), an empty comment, the time
        // in seconds, and a photo flag from the uploaded byte count, then returns a partial place
        // named by addressNear and the review_id the second step must send back.
        if ("1".equals(r.form.get("is_partial"))) {
            JsonObject partial = new JsonParser().parse(r.form.get("place")).getAsJsonObject();
            JsonObject review = new JsonObject();
            review.addProperty("id", nextId++);
            review.addProperty("place_id", -1);
            review.add("name", user.get("name"));
            review.addProperty("comment", "");
            review.addProperty("date", System.currentTimeMillis() / 1000);
            review.addProperty("photo", Integer.parseInt(r.form.getOrDefault("photo", "0")) > 0);
            addedReviews.add(review);
            JsonObject place = new JsonObject();
            place.add("lat", partial.get("lat"));
            place.add("lng", partial.get("lng"));
            place.add("rkey", partial.get("rkey"));
            place.addProperty("is_partial", 1);
            place.addProperty("name", addressNear(lat(partial), lng(partial)));
            out.add("place", place);
            out.add("review_id", review.get("id"));
            return out;
        }
        // Second step: the place comes from an id, from an autocomplete reference, or is created
        // from the chosen name and coordinates, falling back to provisional_place for missing
        // coordinates.
        JsonObject chosen = new JsonParser().parse(r.form.get("place")).getAsJsonObject();
        int reviewId = Integer.parseInt(r.form.get("review_id"));
        // A picked suggestion names its place by the reference the autocomplete made from the place's id.
        String epid = chosen.has("epid") ? chosen.get("epid").getAsString() : "";
        JsonObject place = chosen.has("id") ? placeById(chosen.get("id").getAsInt())
                : epid.matches("ref-\\d+") ? placeById(Integer.parseInt(epid.substring(4))) : null;
        if (place == null) {
            place = new JsonObject();
            place.addProperty("id", nextId++);
            place.addProperty("category_id", 2);
            // named builds a one-property object, so get("n") yields the fallback name as a
            // JsonElement.
            place.add("name", chosen.has("name") ? chosen.get("name") : named("n", "New place").get("n"));
            place.add("lat", chosen.has("lat") ? chosen.get("lat") : new JsonParser().parse(r.form.get("provisional_place")).getAsJsonObject().get("lat"));
            place.add("lng", chosen.has("lng") ? chosen.get("lng") : new JsonParser().parse(r.form.get("provisional_place")).getAsJsonObject().get("lng"));
            place.addProperty("address", addressNear(lat(place), lng(place)));
            place.addProperty("phone", "");
            addedPlaces.add(place);
        }
        // Only uploaded reviews are searched, so review_id must come from the first step; an
        // unknown id updates nothing yet still returns the place.
        for (JsonObject review : addedReviews) {
            if (review.get("id").getAsInt() == reviewId) {
                review.add("place_id", place.get("id"));
                review.addProperty("comment", r.form.containsKey("comment") ? r.form.get("comment") : "");
            }
        }
        out.add("place", placeJson(place, r.host));
        out.add("place_id", place.get("id"));
        out.addProperty("review_id", reviewId);
        return out;
    }

    // ---- users ----

    JsonObject login(Req r) {
        JsonObject user = null;
        // A non-empty fbat token always makes a new user and session, even for a token seen
        // before; the name ends with the token's last four characters (token abcdefgh gives efgh,
        // a shorter token is used whole).
        String token = r.form.get("fbat");
        if (token != null && !token.isEmpty()) {
            String name = "Facebook User " + token.substring(Math.max(0, token.length() - 4));
            user = newUser(name, r.host);
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            r.setCookie = "session=" + session + "; Path=/";
        } else if (r.cookie != null) {
            user = sessions.get(r.cookie);
        }
        // Without a token or a known session the answer is an error object with status 200.
        if (user == null) {
            JsonObject out = new JsonObject();
            out.addProperty("error", "not logged in");
            return out;
        }
        return user;
    }

    /**
     * first is the text before the first space and last the text after the last space: "Ann Lee
     * Park" gives Ann and Park, and a one-word name gives the same word for both.
     */
    JsonObject newUser(String name, String host) {
        JsonObject user = new JsonObject();
        String id = "u" + (nextId++);
        user.addProperty("display_id", id);
        user.addProperty("name", name);
        user.addProperty("first", name.split(" ")[0]);
        user.addProperty("last", name.substring(name.lastIndexOf(' ') + 1));
        user.addProperty("image", "http://" + host + "/avatars/" + id + ".png");
        return user;
    }

    /**
     * Always answers OK and tells the client to drop the cookie with Max-Age=0, whether or not a
     * session existed.
     */
    JsonObject logout(Req r) {
        if (r.cookie != null) sessions.remove(r.cookie);
        r.setCookie = "session=; Path=/; Max-Age=0";
        return named("result", "OK");
    }

    /**
     * The web sign-in: its form signs in a new user, sets the sign-in cookie (openid_session) that
     * the app carries over and sends the browser on to login_ajax, which names the signed-in user.
     */
    Object authPage(Req r) {
        // Any other /auth/ path, or the google path without name, gets a form that submits name
        // back to the same path. Both cookie kinds key the same sessions map, so an openid_session
        // value also works where the session cookie is read.
        if (r.path.equals("/auth/openid/google") && r.query.containsKey("name")) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, newUser(r.query.get("name"), r.host));
            r.setCookie = "openid_session=" + session + "; Path=/";
            r.location = "http://" + r.host + "/auth/openid/login_ajax";
            return new Page("");
        }
        if (r.path.equals("/auth/openid/login_ajax")) {
            JsonObject user = sessions.get(sessionCookie(r.cookies, "openid_session"));
            return new Page("<html><body>" + (user == null ? "Not signed in" : "Signed in as " + user.get("name").getAsString()) + ".</body></html>");
        }
        return new Page("<html><body><form action=\"" + r.path + "\"><input name=\"name\"><button>Sign in</button></form></body></html>");
    }

    /** Favourites per signed-in user: login merges the device's with the account's, logout answers none, store replaces them. */
    JsonObject favorites(Req r, String action) {
        // The action is the path segment after /api/favorites/; posted is a JSON array of listing
        // rows from the data form field, or empty.
        JsonObject user = r.cookie == null ? null : sessions.get(r.cookie);
        JsonArray posted = r.form.containsKey("data") ? new JsonParser().parse(r.form.get("data")).getAsJsonArray() : new JsonArray();
        JsonArray result;
        if (action.equals("logout")) {
            result = new JsonArray();
        } else if (user == null) {
            result = posted;
        } else {
            String key = user.get("display_id").getAsString();
            JsonArray stored = favorites.computeIfAbsent(key, k -> new JsonArray());
            if (action.equals("store")) {
                stored = posted;
            } else {
                // Merge adds posted rows whose column-0 value is not stored yet. Example: stored
                // [a], posted [a, b] gives [a, b]. JsonElement equality compares type and value,
                // so the text "42" and the number 42 are not the same id.
                for (JsonElement l : posted) {
                    boolean known = false;
                    for (JsonElement s : stored) known |= s.getAsJsonArray().get(0).equals(l.getAsJsonArray().get(0));
                    if (!known) stored.add(l);
                }
            }
            // Needed because store replaces the array reference held in stored.
            favorites.put(key, stored);
            result = stored;
        }
        JsonObject out = new JsonObject();
        out.add("data", result);
        return out;
    }

    // ---- pages and images ----

    Page hoodPage(Req r, String[] parts) {
        // city and hood are URL-decoded and matched exactly against the data, hood with
        // underscores as stored.
        String state = parts[0], city = decode(parts[1]), hood = parts.length > 2 ? decode(parts[2]) : null;
        StringBuilder html = new StringBuilder("<html><body><h1>" + (hood != null ? hood.replace('_', ' ') + ", " : "") + city + ", " + state + "</h1><ul>");
        boolean known = false;
        for (JsonElement e : data.getAsJsonArray("neighborhoods")) {
            JsonObject h = e.getAsJsonObject();
            if (!h.get("state").getAsString().equals(state) || !h.get("city").getAsString().equals(city)) continue;
            // Known when the city has any neighbourhood and no hood was asked, or when the asked
            // hood exists; otherwise the answer is 404.
            known |= hood == null || h.get("hood").getAsString().equals(hood);
            // Lists every other neighbourhood of the city as a link; with no hood asked, all of
            // them.
            if (!h.get("hood").getAsString().equals(hood)) {
                html.append("<li><a href=\"/").append(state).append('/').append(city).append('/').append(h.get("hood").getAsString())
                        .append("\">").append(h.get("hood").getAsString().replace('_', ' ')).append("</a></li>");
            }
        }
        if (!known) return null;
        html.append("</ul><a href=\"/").append(state).append('/').append(city).append("\">").append(city).append("</a></body></html>");
        return new Page(html.toString());
    }

    /**
     * Masking with 0xBF per channel and then setting 0x40 keeps that bit on in every channel, so
     * no channel falls below 64 and a negative hash still works. Example: a channel byte of 0x12
     * becomes 0x52.
     */
    static Color colorOf(String name) {
        return new Color(0x404040 | (name.hashCode() & 0xBFBFBF));
    }

    /**
     * Three fixed colours, cut at 70 and 50 as in description.
     */
    byte[] badge(int score) {
        return image(64, 72, score >= 70 ? new Color(30, 140, 60) : score >= 50 ? new Color(230, 160, 0) : new Color(200, 50, 40));
    }

    byte[] staticMap(Req r) {
        // size must be WxH, such as 600x300; a missing or malformed size throws and ends as 404.
        String[] size = r.query.get("size").split("x");
        return image(Integer.parseInt(size[0]), Integer.parseInt(size[1]), new Color(225, 230, 215));
    }

    /** full.png or sN.png, a square of N pixels. */
    byte[] listingImage(String file) {
        // Example: s64.png gives 64 × 64, full.png gives 400 × 400; a name starting with s and no
        // number throws and ends as 404.
        int side = file.startsWith("s") ? Integer.parseInt(file.substring(1, file.indexOf('.'))) : 400;
        return image(side, side, new Color(180, 200, 220));
    }

    static byte[] image(int width, int height, Color color) {
        // Sides are raised to at least 1 because BufferedImage rejects zero sizes.
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, color.getRGB());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // Writing to memory is not expected to fail; if it does, the unchecked exception
            // reaches handle and becomes a 404.
            throw new IllegalStateException(e);
        }
    }
}
