/*
 * Runs ServerActivity's list, its form and its per-row menu under Robolectric against real
 * servers, so each action is followed by settle until no probe is pending. Each row shows a title
 * and a status line whose parts are joined by DOT; the server saved as current is listed even when
 * it is not in the saved list, named from its probe. The form's three EditTexts, name, address and
 * invite, feed "Test connection" and "Add to the list", whose outcome is the last text on screen.
 * Tapping a row opens a dialog to play there or to remove the entry.
 */
package dev.belsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest extends AppCase {
    /**
     * Two spaces, a middle dot and two spaces, placed between the parts of a row's status line.
     */
    private static final String DOT = "  \u00b7  ";

    /**
     * settle lets the first probes of every row finish, so rows no longer end in " ...".
     */
    private Activity open() {
        Activity servers = Robolectric.buildActivity(ServerActivity.class).setup().get();
        settle(servers);
        return servers;
    }

    /** Fills the form's fields (name, address, invite code) and taps the button. */
    private static void form(Activity activity, String name, String address, String invite, String button) {
        // Relies on getTouchables listing the three EditTexts in screen order: name, address,
        // invite.
        String[] values = {name, address, invite};
        int i = 0;
        for (View view : content(activity).getTouchables())
            if (view instanceof EditText) ((EditText) view).setText(values[i++]);
        click(content(activity), button);
        settle(activity);
    }

    /**
     * The form's outcome is the last visible text on the screen.
     */
    private static String status(Activity activity) {
        List<String> shown = texts(activity);
        return shown.get(shown.size() - 1);
    }

    /** Taps the row titled title and picks action from its menu. */
    private static void pick(Activity activity, String title, String action) {
        // The match is the title's TextView; its parent is the clickable row, and the menu opens
        // as the latest dialog.
        ArrayList<View> found = new ArrayList<>();
        content(activity).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
    }

    @Test
    public void theListShowsEachServerWithItsLiveStatusAndRefreshProbesAgain() throws Exception {
        // Home is in the saved list with an invite but nothing listens there, while live is only
        // saved as the current server and never added to the list.
        String home = dead();
        String live = serve(null, "Forge A", "Hi", 1, 1);
        List<ServerConfig.Entry> saved = new ArrayList<>();
        saved.add(new ServerConfig.Entry("Home", home));
        ServerConfig.saveServers(ctx(), saved);
        ServerConfig.saveInvite(ctx(), home, "K7QW2MZP9HXA");
        ServerConfig.save(ctx(), live);
        Activity servers = open();
        List<String> shown = texts(servers);
        // live's title "Forge A" and its message "Hi" come from its probe, since it was never
        // given a name in the list.
        assertTrue(shown.containsAll(List.of("Home",
                ServerConfig.display(home) + DOT + "invite code saved" + DOT + "offline",
                "Forge A", ServerConfig.display(live) + DOT + "playing here" + DOT + "online" + DOT + "1 player",
                "Hi")));
        // Stopping the servers makes the same row read offline once Refresh probes again.
        stopServers();
        click(content(servers), "Refresh");
        settle(servers);
        assertTrue(texts(servers).contains(ServerConfig.display(live) + DOT + "playing here" + DOT + "offline"));
    }

    @Test
    public void testConnectionRefusesABadAddressAndProbesAGoodOne() throws Exception {
        String live = serve(null, "Forge A", "", 0, 1);
        Activity servers = open();
        // The ftp scheme is refused before any probe is sent.
        form(servers, "", "ftp://nowhere", "", "Test connection");
        assertTrue(status(servers).startsWith("That is not an address."));
        form(servers, "", live, "", "Test connection");
        assertEquals("Connected to \"Forge A\" at " + ServerConfig.display(live)
                + ". Press Add to the list to keep it.", status(servers));
        form(servers, "", dead(), "", "Test connection");
        assertTrue(status(servers).startsWith("No Blazing Forge server answered"));
    }

    @Test
    public void addKeepsNameAddressAndInviteAndRefusesWhatItCannotUse() throws Exception {
        Activity servers = open();
        // Port 99999 is above 65535, so the address is refused.
        form(servers, "Home", "300.1.1.1:99999", "", "Add to the list");
        assertTrue(status(servers).startsWith("That is not an address."));
        // "short" has only five characters, too few for an invite code.
        form(servers, "Home", "127.0.0.1:9000", "short", "Add to the list");
        assertTrue(status(servers).startsWith("That is not an invite code."));
        form(servers, "Home", " 127.0.0.1:9000/ ", "k7qw-2mzp-9hxa", "Add to the list");
        assertEquals("Added 127.0.0.1:9000 with its invite code. Tap it to play there.", status(servers));
        form(servers, "Renamed", "http://127.0.0.1:9000", "", "Add to the list");
        assertTrue(status(servers).startsWith("Updated 127.0.0.1:9000."));
        List<ServerConfig.Entry> list = ServerConfig.servers(ctx());
        assertEquals(1, list.size());
        assertEquals("Renamed", list.get(0).name);
        assertEquals("K7QW2MZP9HXA", ServerConfig.invite(ctx(), "http://127.0.0.1:9000"));

        // Fills the list up to MAX_SERVERS using ports from 9001, so one more new address must be
        // refused without being stored.
        for (int port = 9001; list.size() < ServerConfig.MAX_SERVERS; port++)
            list.add(new ServerConfig.Entry("", "http://127.0.0.1:" + port));
        ServerConfig.saveServers(ctx(), list);
        form(servers, "", "127.0.0.1:8999", "", "Add to the list");
        assertEquals("The list is full (20 servers). Remove one first.", status(servers));
        assertEquals(ServerConfig.MAX_SERVERS, ServerConfig.servers(ctx()).size());
    }

    @Test
    public void theMenuPlaysOnAServerOrRemovesIt() throws Exception {
        List<ServerConfig.Entry> saved = new ArrayList<>();
        saved.add(new ServerConfig.Entry("Home", "http://127.0.0.1:9000"));
        saved.add(new ServerConfig.Entry("Club", "http://127.0.0.1:9001"));
        ServerConfig.saveServers(ctx(), saved);
        ServerConfig.saveInvite(ctx(), "http://127.0.0.1:9000", "K7QW2MZP9HXA");
        ServerConfig.save(ctx(), "http://127.0.0.1:9000");

        Activity servers = open();
        // Cancel only closes the menu.
        pick(servers, "Club", "Cancel");
        assertFalse(servers.isFinishing());
        // Home is already the current server, so playing there finishes the activity without
        // killing the process.
        pick(servers, "Home", "Play on this server");
        assertTrue(servers.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        servers = open();
        // Removing the current server also clears the saved choice and its invite, leaving Club
        // alone.
        pick(servers, "Home", "Remove from the list");
        assertEquals("Removed. Pick or add a server to play.", status(servers));
        assertNull(ServerConfig.saved(ctx()));
        assertEquals("", ServerConfig.invite(ctx(), "http://127.0.0.1:9000"));
        assertEquals(1, ServerConfig.servers(ctx()).size());

        // Picking another server saves it at once; after 1500 ms of looper time the activity
        // finishes and the process is killed.
        pick(servers, "Club", "Play on this server");
        assertEquals("http://127.0.0.1:9001", ServerConfig.saved(ctx()));
        idle(1500);
        assertTrue(servers.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
