/*
 * Drives ServerConfig's static hooks and the NTActivity game activity under Robolectric, with
 * AppCase clearing the saved context, the gate time and the passed flag before each test. rewrite
 * turns PLACEHOLDER-prefixed URLs into the saved server's address, or NO_SERVER when none is
 * saved, and swaps tracking hosts for NO_TRACKING. While the launch screen has not been passed,
 * rewrite also posts a start of LaunchActivity over the game, at most once per GATE_GAP_MS.
 * withInvite adds headers only for URLs at the saved server's origin, and redact cuts log lines
 * down to an error class and a path.
 */
package dev.belsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.nt.project.NTActivity;

/** The hooks as the game calls them: rewrite, withInvite, redact, and the game activity. */
@RunWith(RobolectricTestRunner.class)
public class HooksTest extends AppCase {
    private static final String SERVER = "http://forge.home.example:18080";

    /**
     * setup() runs create, start and resume, so the gate that rewrite posts is started from this
     * activity and can be read from its shadow.
     */
    private static Activity game() {
        return Robolectric.buildActivity(NTActivity.class).setup().get();
    }

    @Test
    public void rewriteSendsPlaceholdersToTheServerBlocksTrackingAndOpensTheGateOnce() {
        Activity game = game();
        String path = "/api/login?user=7";
        // With nothing saved, only the prefix is replaced: the path and the query "?user=7" come
        // through unchanged.
        assertEquals(ServerConfig.NO_SERVER + path, ServerConfig.rewrite(ServerConfig.PLACEHOLDER + path));
        // The gate start is posted to the main looper, so it only shows once the looper runs.
        idle(0);
        Intent gate = shadowOf(game).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), gate.getComponent().getClassName());
        assertTrue(gate.getBooleanExtra(LaunchActivity.EXTRA_OVER_GAME, false));
        ServerConfig.save(game, SERVER);
        // Saving the server changes where the same placeholder URL goes, on the very next call.
        assertEquals(SERVER + path, ServerConfig.rewrite(ServerConfig.PLACEHOLDER + path));
        idle(0);
        // This second rewrite falls within GATE_GAP_MS of the first gate, so no new LaunchActivity
        // is started even though the launch screen was never passed.
        assertNull("within the gap", shadowOf(game).getNextStartedActivity());
        idle(ServerConfig.GATE_GAP_MS);
        ServerConfig.rewrite(ServerConfig.PLACEHOLDER + path);
        // The flag is set after rewrite queued the gate but before the looper runs it, so the
        // passed flag is checked again when the posted work runs.
        ServerConfig.launchScreenPassed = true;
        idle(0);
        assertNull("passed before the gate ran", shadowOf(game).getNextStartedActivity());
        // The host is matched without regard to case, and the whole URL becomes NO_TRACKING.
        assertEquals(ServerConfig.NO_TRACKING, ServerConfig.rewrite("https://CONFIG.cloud.unity3d.com/x"));
        // Kept as they are: a host that only ends in the same letters, the placeholder followed
        // directly by "0", and the tracking host appearing only inside a query.
        for (String untouched : new String[] {"https://notcloud.unity3d.com/x",
                ServerConfig.PLACEHOLDER + "0/x", "https://example.com/?u=cloud.unity3d.com"})
            assertEquals(untouched, ServerConfig.rewrite(untouched));
    }

    @Test
    public void withInviteAddsTheInviteAndBuildHeadersForTheSelectedServerOnly() {
        Activity game = game();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        // Before any server is saved the caller's own map comes back, not a copy.
        assertSame(headers, ServerConfig.withInvite(SERVER + "/api", headers));
        ServerConfig.save(game, SERVER);
        ServerConfig.saveInvite(game, SERVER, "K7QW2MZP9HXA");
        // The result is a new map holding the caller's headers plus the two extra ones, and the
        // caller's map keeps its single entry.
        Map<?, ?> sent = ServerConfig.withInvite(SERVER + "/api", headers);
        assertEquals("K7QW2MZP9HXA", sent.get(ServerConfig.INVITE_HEADER));
        assertEquals(BuildInfo.BUILD, sent.get(ServerConfig.BUILD_HEADER));
        assertEquals("*/*", sent.get("Accept"));
        assertEquals(1, headers.size());
        // Appending "0" to the address gives another port, so the origin no longer matches.
        assertSame(headers, ServerConfig.withInvite(SERVER + "0/api", headers));
        assertSame(headers, ServerConfig.withInvite("https://other.example/api", headers));
    }

    @Test
    public void redactKeepsOnlyTheErrorClassAndThePath() {
        String prefix = "UnityWebRequest: ProgressCallback with error=";
        // Only the class before the first colon is kept, the empty first "url=" is passed over,
        // and the query "?t=1" is dropped.
        assertEquals(prefix + "java.net.SocketTimeoutException url=/api/login",
                ServerConfig.redact(prefix + "java.net.SocketTimeoutException: timeout url= url=http://h:1/api/login?t=1"));
        // The message has no class name, so it is withheld; a URL without a path gives "/".
        assertEquals(prefix + "(withheld) url=/", ServerConfig.redact(prefix + "Unable to resolve host url=https://h"));
        // A URL that is not http or https is withheld whole.
        assertEquals(prefix + "Err url=(withheld)", ServerConfig.redact(prefix + "Err url=mailto:a@b"));
        assertEquals("UnityWebRequest: failed to parse URI: (withheld)",
                ServerConfig.redact("UnityWebRequest: failed to parse URI http://secret"));
        // A line without the expected prefix is reduced to the prefix and "(withheld)".
        assertEquals("UnityWebRequest: (withheld)", ServerConfig.redact("token=secret"));
        assertNull(ServerConfig.redact(null));
    }

    @Test
    public void theGameActivityMarksTheAgentAndForwardsPermissionRequestZero() {
        Activity game = game();
        // Creating the activity appends this marker to the http.agent system property.
        assertTrue(System.getProperty("http.agent").endsWith(" BlazingOnline/31 BlazingSrvMsg/1 BlazingPanels/1"));
        String[] camera = {"android.permission.CAMERA"};
        // Only request code 0 is forwarded: a grant gives OnPermit, while a denial or an empty
        // result array gives NotPermit, and code 1 sends nothing.
        game.onRequestPermissionsResult(0, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        game.onRequestPermissionsResult(0, camera, new int[] {PackageManager.PERMISSION_DENIED});
        game.onRequestPermissionsResult(0, camera, new int[0]);
        game.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
        assertEquals(List.of("UniAndroidPermission.OnPermit(\"\")", "UniAndroidPermission.NotPermit(\"\")",
                "UniAndroidPermission.NotPermit(\"\")"), sent);
    }
}
