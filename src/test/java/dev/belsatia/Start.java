/*
 * The app's start under Robolectric, which stands in for Android here (Surefire's default includes
 * leave this class out, so it runs only when named):
 *   mvn -B test -Dtest=Start#launch [-Dserver=ADDRESS]   builds LaunchActivity as the launcher does
 *   mvn -B test -Dtest=Start#example                      does the game's and the plug-in's part
 * It resets and shares the test helpers of AppCase. launch prints the texts each screen shows and
 * the activity it starts next. example prints what the hooks that the game and its web-view plug-in
 * call give back.
 */
package dev.belsatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.welvodex.unity.webview.BlazingWebViewFix;
import com.welvodex.unity.webview.UnityWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start extends AppCase {

    @Test
    public void launch() {
        String server = System.getProperty("server");
        if (server != null && !server.isEmpty()) {
            ServerConfig.save(ctx(), ServerConfig.clean(server));
        }
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // settle returns once no text ends in " ..." or the activity finishes, so the screen
        // printed next is the probe's outcome.
        settle(launch);
        System.out.println("LaunchActivity shows: " + texts(launch));
        Intent next = shadowOf(launch).getNextStartedActivity();
        // Null means nothing was started yet, as when a failed check waits for a button.
        String started = next == null ? "nothing" : next.getComponent().getClassName();
        System.out.println("It starts: " + started);
        if (started.equals(LaunchActivity.GAME_ACTIVITY)) {
            // The prefs file name is built from the package name, and NaN as the default marks a
            // key that was never written.
            System.out.println("Game's player prefs: " + ServerConfig.BATTLE_SPEED_KEY + "=" + launch
                    .getSharedPreferences(launch.getPackageName() + ".v2.playerprefs", 0)
                    .getFloat(ServerConfig.BATTLE_SPEED_KEY, Float.NaN));
        }
        if (started.equals(ServerActivity.class.getName())) {
            // The started Intent is passed on, so ServerActivity is built with the same extras
            // LaunchActivity gave it.
            Activity servers = Robolectric.buildActivity(ServerActivity.class, next).setup().get();
            settle(servers);
            System.out.println("ServerActivity shows: " + texts(servers));
        }
    }

    @Test
    public void example() {
        // The same MAIN action and class name that LaunchActivity uses when it starts the game.
        Intent game = new Intent(Intent.ACTION_MAIN).setClassName(
                ctx(), LaunchActivity.GAME_ACTIVITY);
        Activity nt = Robolectric.buildActivity(android.nt.project.NTActivity.class, game).setup().get();
        System.out.println("http.agent: " + System.getProperty("http.agent"));
        String[] camera = {"android.permission.CAMERA"};
        // For request code 0, the grant and then the denial show in the Unity log as OnPermit and
        // NotPermit.
        nt.onRequestPermissionsResult(0, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        nt.onRequestPermissionsResult(0, camera, new int[] {PackageManager.PERMISSION_DENIED});
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("UnitySendMessage: " + item.msg);

        String request = ServerConfig.PLACEHOLDER + "/api/login?user=7";
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // With nothing saved, withInvite returns the caller's map, so only Accept is printed; both
        // rewrites fall within the gap, so at most one gate is queued.
        System.out.println("No server: rewrite " + ServerConfig.rewrite(request)
                + ", headers " + ServerConfig.withInvite(ServerConfig.rewrite(request), headers));
        // Runs the gate start that rewrite posted to the main looper.
        idle(0);
        Intent gate = shadowOf(nt).getNextStartedActivity();
        System.out.println("The launch gate opens: " + (gate == null ? "nothing"
                : gate.getComponent().getShortClassName() + " overGame="
                + gate.getBooleanExtra(LaunchActivity.EXTRA_OVER_GAME, false)));
        // Repeats what adding a server does: normalize the address, append it, store its cleaned
        // invite, then make it current so that withInvite matches its origin.
        String chosen = ServerConfig.clean("forge.home.example");
        List<ServerConfig.Entry> list = ServerConfig.servers(nt);
        list.add(new ServerConfig.Entry("Home", chosen));
        ServerConfig.saveServers(nt, list);
        ServerConfig.saveInvite(nt, chosen, ServerConfig.cleanInvite("k7qw-2mzp-9hxa"));
        ServerConfig.save(nt, chosen);
        System.out.println("Server chosen: rewrite " + ServerConfig.rewrite(request)
                + ", headers " + ServerConfig.withInvite(ServerConfig.rewrite(request), headers));
        // The host ends in cloud.unity3d.com, so the whole URL becomes NO_TRACKING.
        System.out.println("Tracking: rewrite " + ServerConfig.rewrite("https://config.uca.cloud.unity3d.com/v1/events"));
        // Only the exception class and the path /api/login should remain of this line.
        System.out.println("redact: " + ServerConfig.redact("UnityWebRequest: ProgressCallback with "
                + "error=java.net.SocketTimeoutException: timeout after 10s url=http://forge.home.example:18080/api/login?token=secret"));

        BlazingWebViewFix.client = new UnityWebViewClient();
        FrameLayout wrapper = new FrameLayout(nt);
        WebView web = new WebView(nt);
        // The view starts hidden, so the two prints after show tell an immediate reveal from one
        // that comes only after 650 ms of looper time.
        web.setVisibility(View.GONE);
        wrapper.addView(web);
        nt.setContentView(wrapper);
        BlazingWebViewFix.show(web, wrapper);
        System.out.println("Shown, visible at once: " + (web.getVisibility() == View.VISIBLE));
        idle(650);
        System.out.println("Shown, visible after 650 ms: " + (web.getVisibility() == View.VISIBLE));
        BlazingWebViewFix.watch(web, "https://example.invalid/news");
        // Moves the looper's clock just past 10 s, so work that watch scheduled within that time
        // runs before the logs are read.
        idle(10050);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityWebViewClient"))
            System.out.println("UnityWebViewClient: " + item.msg);
        // AppCase.reset zeroed the counters and the forced flag, so finished() reflects only this
        // run.
        System.out.println("finished() after the forced finish: " + BlazingWebViewFix.finished());
    }
}
