/*
 * Rewrites the game's outgoing request urls and headers, and keeps the server list, the selected
 * server and per-server invite codes in one private preferences file. rewrite and the public
 * withInvite run for every request and swallow every Throwable. They read the selected server from
 * preferences at call time, so a new selection applies to the next request. context() supplies the
 * context, cached from init or taken from Unity's current activity. Stored servers and invites are
 * normalized by clean, cleanInvite and cleanName when decoded, so lookups compare clean origins.
 * The http helpers probe a server's info and health endpoints with a caller-given timeout, and
 * redact cuts native request log lines down to an error class and a path.
 */
package dev.belsatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server switch. Every outbound "http://127.0.0.1:18080<path>" is
 * rewritten to <server><path> per request. An unset switch becomes a base
 * nothing resolves. Requests to the tracking domain are repointed to the
 * reserved .invalid TLD.
 *
 * Servers are saved as a list: name TAB url, one per line. url is the one
 * selected server. Rewrites read it at call time.
 */
public final class ServerConfig {
    /**
     * Name of the private preferences file; the three keys below are entries in it: the selection,
     * the server list and the invites.
     */
    private static final String PREFS = "forge_server";
    private static final String SELECTED_KEY = "url";
    private static final String LIST_KEY = "servers";
    private static final String INVITES_KEY = "invites";

    /** Where rewrites resolve before a server is chosen: reserved, never valid. */
    static final String NO_SERVER = "http://no-server-selected.invalid";

    /** Where requests to the tracking domain are sent instead. */
    static final String NO_TRACKING = "https://tracking-blocked.invalid/";

    /** The blocked tracking domain, lowercase, no trailing dot. */
    static final String TRACKING_DOMAIN = "cloud.unity3d.com";

    /** The placeholder base the rewrite acts on. */
    static final String PLACEHOLDER = "http://127.0.0.1:18080";

    /** The port an http host gets when it names none. */
    static final int DEFAULT_PORT = 18080;
    /**
     * Caps both the decoded server list and the decoded invite map; lines beyond this are dropped
     * when read back.
     */
    static final int MAX_SERVERS = 20;
    /**
     * Limit, in chars, on a display name kept by cleanName.
     */
    static final int MAX_NAME = 40;

    /** Replaces whatever a redacted log line would otherwise carry. */
    static final String WITHHELD = "(withheld)";

    /** Prefix of UnityWebRequest native log lines. */
    private static final String LOG_PREFIX = "UnityWebRequest: ";

    /**
     * Group 1 keeps the fixed text through error=, group 2 is the error text and group 3 the url.
     * DOTALL lets the error span lines, and the greedy group 2 splits at the last " url=" in the
     * line.
     */
    private static final Pattern CALLBACK_LOG =
            Pattern.compile("(UnityWebRequest: [A-Za-z]+Callback with error=)(.*) url=(.*)",
                    Pattern.DOTALL);

    /**
     * A dotted identifier such as java.io.IOException; any space or other punctuation fails it.
     */
    private static final Pattern CLASS_NAME =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");

    /** A host name, or a bracketed IPv6 literal. */
    private static final Pattern HOST =
            Pattern.compile("(?:[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?|\\[[0-9A-Fa-f:.]{2,45}\\])");

    /** One saved server: a display name and its clean base url. */
    static final class Entry {
        final String name;
        final String url;
        Entry(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * What one server says about itself, read from its self-description
     * endpoint. online is -1 when the server does not report a count.
     */
    static final class Info {
        final String name;
        final String motd;
        final int online;
        Info(String name, String motd, int online) {
            this.name = name;
            this.motd = motd;
            this.online = online;
        }
    }

    private ServerConfig() {}

    /**
     * Called for every outgoing request: placeholder urls go to the chosen
     * server, tracking urls are blocked. Never throws.
     */
    public static String rewrite(String url) {
        // Runs before the rewrite so the launch gate sees every request; gate catches its own
        // errors and cannot stop the rewrite.
        gate(url);
        try {
            return apply(url, current(context()));
        } catch (Throwable t) {
            // If reading the selection fails, placeholder urls point at NO_SERVER and other urls
            // still get the tracking check.
            return apply(url, null);
        }
    }

    /**
     * The launch gate: until the launch screen has been passed, a placeholder
     * request shows LaunchActivity over the game. Fails open.
     */
    static final long GATE_GAP_MS = 3000L;
    /**
     * Uptime of the last gate post, 0 when none is pending. It is checked and set under the class
     * lock before posting, so requests arriving within the gap post only once.
     */
    private static volatile long gateOpenedAt;
    /**
     * Read by request threads and by the main thread, hence volatile.
     */
    static volatile boolean launchScreenPassed;

    /**
     * True when a placeholder request arrives before the launch screen was
     * passed and no gate was opened within the last GATE_GAP_MS.
     */
    static boolean needsGate(String url, boolean passed, long now, long openedAt) {
        // Example: with openedAt 3000 and now 5000 the gap is 2000, under 3000, so no new gate; at
        // now 6000 the gap is 3000 and the gate opens again. openedAt 0 means no gate is pending.
        return !passed
                && url != null
                && url.startsWith(PLACEHOLDER)
                && (openedAt == 0 || now - openedAt >= GATE_GAP_MS);
    }

    private static synchronized void gate(String url) {
        try {
            long now = SystemClock.uptimeMillis();
            if (!needsGate(url, launchScreenPassed, now, gateOpenedAt)) return;
            gateOpenedAt = now;
            // The activity start is posted to the main looper; the request thread returns at once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try {
                        // Checked again on the main thread, because the launch screen may have
                        // been passed between posting and running.
                        if (launchScreenPassed) return;
                        // Unity's current activity is read by reflection; the cached application
                        // context is the fallback when no activity is set.
                        Object cur = Class.forName("com.unity3d.player.UnityPlayer")
                                .getField("currentActivity").get(null);
                        Context ctx = cur instanceof Context
                                ? (Context) cur : appContext;
                        if (ctx == null) {
                            // Nothing to launch from yet: let the next request try again.
                            gateOpenedAt = 0;
                            return;
                        }
                        // The boolean extra marks this launch as coming from the gate.
                        Intent intent = new Intent(
                                ctx, LaunchActivity.class)
                                .putExtra(LaunchActivity.EXTRA_OVER_GAME, true);
                        // An application context has no task of its own, so starting an activity
                        // from it needs FLAG_ACTIVITY_NEW_TASK.
                        if (!(ctx instanceof Activity))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // On a failure gateOpenedAt stays set, so the next try waits out the gap.
                        ctx.startActivity(intent);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    static String apply(String url, String server) {
        if (url == null) return null;
        // Non-placeholder urls pass unchanged unless their host is the tracking domain; then the
        // whole url is replaced.
        if (!url.startsWith(PLACEHOLDER)) {
            return tracking(url) ? NO_TRACKING : url;
        }
        String base = server == null ? NO_SERVER : server;
        String tail = url.substring(PLACEHOLDER.length());
        if (tail.isEmpty() || tail.charAt(0) == '/' || tail.charAt(0) == '?') {
            return base + tail;
        }
        return url;
    }

    /** True when url's host is the tracking domain or one of its subdomains. */
    static boolean tracking(String url) {
        // A subdomain matches only through the leading dot; a host that merely ends in the same
        // letters without a dot does not.
        String host = host(url);
        return host != null
                && (host.equals(TRACKING_DOMAIN)
                        || host.endsWith("." + TRACKING_DOMAIN));
    }

    /** The url's host in lowercase, or null when it has none or does not parse. */
    static String host(String url) {
        String host = null;
        try {
            // A malformed url makes URI throw, which leaves host null and so never counts as
            // tracking.
            String raw = new URI(url).getHost();
            if (raw != null) host = raw.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {}
        return host;
    }

    /**
     * Reads the selection and its stored invite, then adds the invite and build headers only for
     * urls on that server.
     */
    public static Map withInvite(String url, Map headers) {
        try {
            Context ctx = context();
            String current = current(ctx);
            // The invite header goes in first and the build header on top; each helper copies the
            // map rather than changing the caller's.
            Map withInvite = withInvite(url, headers, current, invite(ctx, current));
            return withBuild(url, withInvite, current, BuildInfo.BUILD);
        } catch (Throwable t) {
            // On any failure the request keeps its original headers.
            return headers;
        }
    }

    /**
     * True when url sits on server's origin. A plain prefix is not enough: a
     * url that merely extends the origin (a longer host or port) must fail.
     */
    static boolean toServer(String url, String server) {
        if (url == null || server == null) return false;
        String tail = url.startsWith(server)
                ? url.substring(server.length()) : null;
        return tail != null && (tail.isEmpty()
                || tail.charAt(0) == '/' || tail.charAt(0) == '?');
    }

    /**
     * Adds the build header to requests bound for the chosen server, when the
     * build string is well-formed.
     */
    static Map withBuild(String url, Map headers, String server, String build) {
        // With no selected server toServer is false, so the header is never added then.
        if (build == null || !BUILD.matcher(build).matches()
                || !toServer(url, server)) return headers;
        Map out = headers == null ? new HashMap() : new HashMap(headers);
        out.put(BUILD_HEADER, build);
        return out;
    }

    /**
     * Adds the invite header to requests bound for the chosen server, when a
     * valid code is stored for it.
     */
    static Map withInvite(String url, Map headers, String server, String code) {
        // An empty code is what invite returns when none is stored, so it means no header.
        if (url == null || server == null || code == null || code.isEmpty()
                || !INVITE.matcher(code).matches()) return headers;
        String tail = url.startsWith(server)
                ? url.substring(server.length()) : null;
        // The same origin test as toServer, done inline.
        if (tail == null || !(tail.isEmpty()
                || tail.charAt(0) == '/' || tail.charAt(0) == '?'))
            return headers;
        Map out = headers == null ? new HashMap() : new HashMap(headers);
        out.put(INVITE_HEADER, code);
        return out;
    }

    static final String INVITE_HEADER = "X-Forge-Invite";

    /** Invite codes: upper-case letters and digits. */
    private static final Pattern INVITE =
            Pattern.compile("[A-Z0-9]{8,40}");

    static final String BUILD_HEADER = "X-Forge-Build";

    /** Build tags of the form vN-rN. */
    private static final Pattern BUILD =
            Pattern.compile("v[1-9][0-9]{0,3}-r[1-9][0-9]{0,3}");

    /**
     * Strips UnityWebRequest log lines down to the error class and the url
     * path; anything else is withheld.
     */
    public static String redact(String line) {
        if (line == null) return null;
        try {
            Matcher m = CALLBACK_LOG.matcher(line);
            if (m.matches())
                return m.group(1) + errorClass(m.group(2)) + " url=" + path(m.group(3));
            // For these three kinds only the label is kept and the rest of the line is withheld.
            for (String kind : new String[] { "failed to parse URI", "error constructing URI", "error parsing cookie" })
                if (line.startsWith(LOG_PREFIX + kind))
                    return LOG_PREFIX + kind + ": " + WITHHELD;
        } catch (Throwable ignored) {}
        // Every other line, and any line that makes parsing throw, keeps only the prefix.
        return LOG_PREFIX + WITHHELD;
    }

    /** The part before the first colon, when it looks like a class name. */
    static String errorClass(String error) {
        int colon = error.indexOf(':');
        // An error such as Unable to resolve host has spaces, fails CLASS_NAME and is withheld.
        String name = (colon >= 0 ? error.substring(0, colon) : error).trim();
        return CLASS_NAME.matcher(name).matches() ? name : WITHHELD;
    }

    /** The raw path of an absolute hierarchical url, "/" when it has none. */
    static String path(String url) {
        try {
            // getRawPath keeps percent-escapes and leaves out query and fragment; relative urls
            // and opaque ones such as mailto: are withheld.
            URI uri = new URI(url.trim());
            if (uri.getScheme() != null && !uri.isOpaque()) {
                String raw = uri.getRawPath();
                return raw == null || raw.isEmpty() ? "/" : raw;
            }
        } catch (Exception ignored) {}
        return WITHHELD;
    }

    /**
     * Strips dashes and whitespace and upper-cases: "" for no code, null for
     * an invalid one.
     */
    static String cleanInvite(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Dashes and whitespace only separate groups, so "abcd-efgh 12" becomes ABCDEFGH12.
            if (c != '-' && !Character.isWhitespace(c)) sb.append(c);
        }
        String code = sb.toString().toUpperCase(Locale.ROOT);
        // Empty after stripping means no code. A code under 8 or over 40 chars, or one with other
        // characters, gives null.
        if (code.isEmpty()) return "";
        return INVITE.matcher(code).matches() ? code : null;
    }

    /** The server's invite code, or "" when none was saved. */
    static String invite(Context ctx, String server) {
        if (ctx == null || server == null) return "";
        // server must be a clean origin, because decodeInvites keys its map by cleaned hosts.
        String code = decodeInvites(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(INVITES_KEY, null)).get(server);
        return code == null ? "" : code;
    }

    /**
     * Stores a server's invite code; a null or empty code removes it. Codes of
     * servers no longer listed are dropped on the way.
     */
    static boolean saveInvite(Context ctx, String server, String code) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Pruning against the current list, which includes the selected server, drops codes of
        // removed servers before the write.
        Map<String, String> invites = pruneInvites(decodeInvites(
                prefs.getString(INVITES_KEY, null)), servers(ctx));
        if (code == null || code.isEmpty()) invites.remove(server);
        else invites.put(server, code);
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putString(INVITES_KEY, encodeInvites(invites)).commit();
    }

    /**
     * Invites are kept per server. Format: host TAB code LF, the host being
     * the clean origin. Bad lines are skipped and at most MAX_SERVERS kept.
     */
    static Map<String, String> decodeInvites(String raw) {
        Map<String, String> invites = new LinkedHashMap<>();
        if (raw == null) return invites;
        // A line with no tab, an unusable host, or an invalid or empty code is skipped.
        for (String line : raw.split("\n")) {
            int tab = line.indexOf('\t');
            String host = tab < 0 ? null : clean(line.substring(0, tab));
            String code = tab < 0 ? null
                    : cleanInvite(line.substring(tab + 1));
            // A host repeated after cleaning replaces the earlier code while under the cap.
            if (host != null && code != null && !code.isEmpty()
                    && invites.size() < MAX_SERVERS) invites.put(host, code);
        }
        return invites;
    }

    static String encodeInvites(Map<String, String> invites) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : invites.entrySet()) {
            // Keys and codes are cleaned again, so an invalid entry is left out of storage.
            String host = clean(entry.getKey());
            String code = cleanInvite(entry.getValue());
            if (host == null || code == null || code.isEmpty()) continue;
            sb.append(host).append('\t').append(code).append('\n');
        }
        return sb.toString();
    }

    static Map<String, String> pruneInvites(
            Map<String, String> invites, List<Entry> servers) {
        Map<String, String> kept = new LinkedHashMap<>();
        // Order is kept, and only hosts whose url is in the list survive; find compares exact
        // strings.
        for (Map.Entry<String, String> e : invites.entrySet())
            if (find(servers, e.getKey()) >= 0)
                kept.put(e.getKey(), e.getValue());
        return kept;
    }

    /**
     * Shared by every request thread, hence volatile.
     */
    private static volatile Context appContext;

    static void init(Context ctx) {
        // Only the first context is kept; later calls do nothing.
        if (ctx != null && appContext == null) appContext = ctx.getApplicationContext();
    }

    /** The application context, taken from Unity's current activity when not yet known. */
    private static Context context() {
        Context app = appContext;
        if (app != null) return app;
        try {
            // Before init has run, the context comes from Unity's current activity by reflection
            // and is then cached.
            Object a = Class.forName("com.unity3d.player.UnityPlayer")
                    .getField("currentActivity").get(null);
            if (a instanceof Context) app = ((Context) a).getApplicationContext();
        } catch (Throwable ignored) {}
        if (app != null) appContext = app;
        return app;
    }

    /**
     * Always the saved selection; there is no in-memory override.
     */
    static String current(Context ctx) {
        return saved(ctx);
    }

    /** The selected server, or null when none is saved. */
    static String saved(Context ctx) {
        if (ctx == null) return null;
        // Cleaning on read means a stored value that is not a usable address counts as no
        // selection.
        return clean(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(SELECTED_KEY, null));
    }

    static boolean save(Context ctx, String url) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Removing the key leaves no selection, so rewrites then go to NO_SERVER.
        if (url == null) editor.remove(SELECTED_KEY);
        else editor.putString(SELECTED_KEY, url);
        return editor.commit();
    }

    /**
     * Normalizes a typed address to scheme://host[:port], or null when it is
     * not a usable http(s) address. An http host without a port gets
     * DEFAULT_PORT.
     */
    static String clean(String raw) {
        if (raw == null) return null;
        String rest = raw.trim();
        int sep = rest.indexOf("://");
        String scheme;
        // An address typed without :// is taken as http.
        if (sep >= 0) {
            scheme = rest.substring(0, sep).toLowerCase();
            rest = rest.substring(sep + 3);
        } else {
            scheme = "http";
        }
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        if (!scheme.equals("http") && !scheme.equals("https")) return null;
        // The last colon separates a port unless a ] follows it. Example: [::1] keeps no port
        // since its last colon is inside the brackets, while [::1]:9000 gets port 9000.
        int colon = rest.lastIndexOf(':');
        int port;
        // A colon inside brackets belongs to an IPv6 literal, not a port.
        if (colon >= 0 && rest.indexOf(']', colon) < 0) {
            String portText = rest.substring(colon + 1);
            // One to five digits, then 1..65535: 0 and 99999 are both rejected.
            if (!portText.matches("[0-9]{1,5}")) return null;
            port = Integer.parseInt(portText);
            if (port < 1 || port > 65535) return null;
            rest = rest.substring(0, colon);
        } else {
            port = -1;
        }
        if (!HOST.matcher(rest).matches()) return null;
        if (port < 0 && scheme.equals("http")) port = DEFAULT_PORT;
        return scheme + "://" + rest + (port < 0 ? "" : ":" + port);
    }

    /** A display name: control characters become spaces, capped at MAX_NAME. */
    static String cleanName(String name) {
        if (name == null) return "";
        StringBuilder sb = new StringBuilder();
        // Tab and newline are control characters, so a cleaned name cannot break the tab-and-line
        // format of the stored list.
        for (int i = 0; i < name.length() && sb.length() < MAX_NAME; i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f) c = ' ';
            sb.append(c);
        }
        // Trimming comes after the cap, so the result can be shorter than MAX_NAME.
        return sb.toString().trim();
    }

    /**
     * urls are written as given; decode cleans them and applies MAX_SERVERS when they are read
     * back.
     */
    static String encode(List<Entry> servers) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : servers)
            sb.append(cleanName(e.name)).append('\t').append(e.url).append('\n');
        return sb.toString();
    }

    static List<Entry> decode(String raw) {
        List<Entry> list = new ArrayList<>();
        if (raw == null) return list;
        for (String line : raw.split("\n")) {
            int tab = line.indexOf('\t');
            String url = tab < 0 ? null : clean(line.substring(tab + 1));
            // A line is dropped when it has no tab or no usable url, when its url repeats an
            // earlier one, or once MAX_SERVERS are kept.
            if (url != null && find(list, url) < 0 && list.size() < MAX_SERVERS)
                list.add(new Entry(cleanName(line.substring(0, tab)), url));
        }
        return list;
    }

    /**
     * Linear exact-string search, -1 when absent.
     */
    static int find(List<Entry> list, String url) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).url.equals(url)) return i;
        return -1;
    }

    /**
     * The saved list, with the selected server appended when it is missing
     * and there is room.
     */
    static List<Entry> servers(Context ctx) {
        List<Entry> list = decode(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(LIST_KEY, null));
        String current = saved(ctx);
        // A selection missing from the list is shown with an empty name; nothing is written back
        // here.
        if (current != null && find(list, current) < 0 && list.size() < MAX_SERVERS)
            list.add(new Entry("", current));
        return list;
    }

    static boolean saveServers(Context ctx, List<Entry> list) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(LIST_KEY, encode(list)).commit();
    }

    /**
     * Returns an Info when the server describes itself or at least passes the health check, and
     * null otherwise.
     */
    static Info info(String url, int connectMs) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(url + "/forge/info").openConnection();
            c.setConnectTimeout(connectMs);
            // The same value limits the connect and each read.
            c.setReadTimeout(connectMs);
            try {
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = c.getInputStream();
                    byte[] buf = new byte[4096];
                    int off = 0;
                    // Reads until the stream ends or 4096 bytes are in; a longer body is cut there
                    // and parsed as far as it goes.
                    while (off < buf.length) {
                        int r = in.read(buf, off, buf.length - off);
                        if (r <= 0) break;
                        off += r;
                    }
                    String body = new String(buf, 0, off, "UTF-8");
                    // Only a body with an online key counts as a description.
                    if (body.contains("\"online\""))
                        return new Info(cleanName(jsonString(body, "name")),
                                motd(jsonString(body, "motd")), playersOnline(body));
                }
            } finally { c.disconnect(); }
        } catch (Exception ignored) {}
        // Without a description, fall back to the health check: an empty
        // Info for a healthy server, null otherwise.
        return problem(url, connectMs) == null ? new Info("", "", -1) : null;
    }

    /** The server's player count, or -1 when it reports none. */
    static int playersOnline(String body) {
        // The lookahead rejects 12.5 or 3e2, and nine digits keep parseInt within int range; a
        // count of ten or more digits gives -1.
        Matcher m = Pattern
                .compile("\"players_online\"\\s*:\\s*([0-9]{1,9})(?![0-9.eE])").matcher(body);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Parses a battle speed; anything missing or outside 0.5..3 gives 1. */
    static float battleSpeed(String raw) {
        if (raw == null) return 1f;
        try {
            float v = Float.parseFloat(raw.trim());
            // NaN and infinities fail this range test as well and give 1.
            return v >= 0.5f && v <= 3f ? v : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    static String jsonNumber(String json, String key) {
        // Takes the first match, an optional minus, digits and an optional fraction; for 1.5e2 it
        // returns 1.5.
        Matcher m = Pattern
                .compile("\"" + key + "\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Copies the server's battle_speed into the game's player prefs; does
     * nothing when the server cannot be read.
     */
    static void syncBattleSpeed(Context ctx, String url, int connectMs) {
        float speed;
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(url + "/forge/info").openConnection();
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(connectMs);
            try {
                // A failed request returns before any write, so the stored speed keeps its last
                // value.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                InputStream in = c.getInputStream();
                byte[] buf = new byte[4096];
                int off = 0;
                while (off < buf.length) {
                    int r = in.read(buf, off, buf.length - off);
                    if (r <= 0) break;
                    off += r;
                }
                String body = new String(buf, 0, off, "UTF-8");
                // A missing or out-of-range battle_speed still writes 1.
                speed = battleSpeed(jsonNumber(body, "battle_speed"));
            } finally { c.disconnect(); }
        } catch (Exception ignored) {
            return;
        }
        // The value goes into the game's player prefs file, named after the package, under
        // BATTLE_SPEED_KEY.
        boolean committed = ctx.getSharedPreferences(ctx.getPackageName() + ".v2.playerprefs",
                Context.MODE_PRIVATE).edit().putFloat(BATTLE_SPEED_KEY, speed).commit();
        Log.i("BelsaTia", "battle speed " + speed + " saved=" + committed);
    }

    static final String BATTLE_SPEED_KEY = "forge_battle_speed";

    /**
     * motd is display text: newlines are kept, other control characters
     * become spaces, and the length is capped at 200.
     */
    static String motd(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        // The cap counts kept chars, so it applies before trimming.
        for (int i = 0; i < raw.length() && sb.length() < 200; i++) {
            char c = raw.charAt(i);
            if (c == '\n' || (c >= 0x20 && c != 0x7f)) sb.append(c); else sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Reads {"key": "value"} out of a flat JSON body; null when the key is
     * missing, its value is not a string, or the string is malformed.
     */
    static String jsonString(String json, String key) {
        String needle = "\"" + key + "\"";
        // The first occurrence of the key followed by a colon decides; an occurrence with no colon
        // after it, such as one inside a value, is skipped.
        int at = json.indexOf(needle);
        while (at >= 0) {
            int i = at + needle.length();
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i < json.length() && json.charAt(i) == ':') {
                do { i++; } while (i < json.length() && Character.isWhitespace(json.charAt(i)));
                if (i < json.length() && json.charAt(i) == '"') {
                    StringBuilder sb = new StringBuilder();
                    // Reads up to the first unescaped quote; reaching the end without one gives
                    // null.
                    while (++i < json.length()) {
                        char c = json.charAt(i);
                        if (c == '"') return sb.toString();
                        if (c == '\\' && i + 1 < json.length()) {
                            char e = json.charAt(i + 1);
                            // Carriage return, backspace and form feed become spaces; other
                            // escapes, such as an escaped quote or backslash, keep the char after
                            // the backslash.
                            if (e == 'n') sb.append('\n');
                            else if (e == 't') sb.append('\t');
                            else if (e == 'r' || e == 'b' || e == 'f') sb.append(' ');
                            else if (e == 'u' && i + 5 < json.length()) {
                                try {
                                    sb.append((char) Integer.parseInt(
                                            json.substring(i + 2, i + 6), 16));
                                    i += 4;
                                } catch (NumberFormatException e2) { return null; }
                            } else sb.append(e);
                            // Steps onto the escape letter; the loop's ++i then moves past it.
                            i += 1;
                        } else sb.append(c);
                    }
                }
                // The value is not a string, so the search stops here instead of trying later
                // occurrences.
                return null;
            }
            at = json.indexOf(needle, at + 1);
        }
        return null;
    }

    /** Display form: the url without an http:// scheme. */
    static String display(String url) {
        return url.startsWith("http://") ? url.substring(7) : url;
    }

    /**
     * The parked state a 503 reports: the X-BF-State header first, the
     * body's state field as fallback; null for anything unknown.
     */
    static String stateOf(int code, String header, String body) {
        if (code != HttpURLConnection.HTTP_UNAVAILABLE) return null;
        // A header, even an unknown one, wins and no body fallback is tried; the body is used only
        // when it holds an online key.
        String state = header != null ? header.trim()
                : body != null && body.contains("\"online\"") ? jsonString(body, "state") : null;
        if (state == null) return null;
        // Only these five exact, case-sensitive states count.
        for (String s : new String[] { "asleep", "starting", "suspended", "provisioning", "error" })
            if (s.equals(state)) return s;
        return null;
    }

    /** User-facing text for a parked state, or null. */
    static String stateMessage(String state) {
        if ("asleep".equals(state))
            return "This server is asleep. Ask the host to start it, then try again.";
        if ("starting".equals(state) || "provisioning".equals(state))
            return "This server is starting. Try again in a minute.";
        if ("suspended".equals(state))
            return "This server is switched off by the hosting service.";
        if ("error".equals(state))
            return "This server has a problem. Ask the host, then try again.";
        return null;
    }

    /** True unless the message is one of the parked-state messages. */
    static boolean offersAnyway(String message) {
        // Every stateMessage text starts with This server, and no other diagnosis from problem
        // does.
        return message == null || !message.startsWith("This server ");
    }

    /**
     * Null when the server answers as a forge server; a human diagnosis otherwise.
     */
    static String problem(String url, int connectMs) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(url + "/forge/health").openConnection();
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(connectMs);
            try {
                int code = c.getResponseCode();
                byte[] buf = new byte[256];
                // HttpURLConnection throws from getInputStream on error codes, so a 503 body comes
                // from getErrorStream; other codes read no body.
                InputStream in = code == HttpURLConnection.HTTP_OK ? c.getInputStream()
                        : code == HttpURLConnection.HTTP_UNAVAILABLE ? c.getErrorStream() : null;
                // A single read of at most 256 bytes, so the body may be partial.
                int n = in == null ? -1 : in.read(buf);
                String body = n > 0 ? new String(buf, 0, n, "UTF-8") : "";
                String parked = stateMessage(stateOf(
                        code, c.getHeaderField("X-BF-State"), body));
                // A parked 503 reports its state ahead of any other diagnosis.
                if (parked != null) return parked;
                // A 200 counts only when its body carries the expected marker text.
                if (code == HttpURLConnection.HTTP_OK && body.contains("Blazing Forge")) return null;
            } finally { c.disconnect(); }
            // Reached for any other status, or for a 200 without the marker.
            return "Something answered at " + display(url)
                    + ", but it is not a Blazing Forge server.";
        } catch (Exception e) {
            // Any exception, including a timeout or a malformed url, is reported as no answer.
            return "No answer from " + display(url)
                    + ". Check the address, that the server is running, and that this device is on the same network.";
        }
    }
}
