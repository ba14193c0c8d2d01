/*
 * What the app's tests and its start share: a reset of the static state that outlives one test's
 * application, the game server stand-in on free ports, and the looper and screen helpers.
 */
package dev.belsatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.welvodex.unity.webview.BlazingWebViewFix;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AppCase {
    private final List<HttpServer> servers = new ArrayList<>();

    /**
     * Clears what the app and the stand-ins keep in static fields, which outlive one test's
     * application: the cached context, the launch gate, Unity's activity and the web-view counters.
     */
    @Before
    public void reset() throws ReflectiveOperationException {
        Field context = ServerConfig.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        Field gate = ServerConfig.class.getDeclaredField("gateOpenedAt");
        gate.setAccessible(true);
        gate.set(null, 0L);
        ServerConfig.launchScreenPassed = false;
        UnityPlayer.currentActivity = null;
        BlazingWebViewFix.seq = BlazingWebViewFix.load = BlazingWebViewFix.done = 0;
        BlazingWebViewFix.forced = false;
        BlazingWebViewFix.client = null;
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) server.stop(0);
    }

    /** Starts the game server stand-in on a free port and returns its address. */
    String serve(String parked, String name, String motd, int players, double speed) throws Exception {
        HttpServer server = GameServer.start(0, parked, true, name, motd, players, speed);
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** An address where nothing listens. */
    static String dead() throws Exception {
        HttpServer server = GameServer.start(0, null, true, "", "", 0, 1);
        server.stop(0);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper, giving the probe threads real time to answer, until no text on the
     * screen ends in " ..." or the activity finishes; 20 s of real time at most.
     */
    static void settle(Activity activity) {
        long end = System.currentTimeMillis() + 20000;
        do {
            idle(100);
            if (activity.isFinishing()) return;
            boolean waiting = false;
            for (String text : texts(activity)) waiting |= text.endsWith(" ...");
            if (!waiting) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The activity's own views, below any action bar. */
    static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The texts of the visible TextViews on the activity's screen, in order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(content(activity), out);
        return out;
    }

    /** Clicks the first visible view under root whose text is label. */
    static void click(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label + " on the screen");
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
