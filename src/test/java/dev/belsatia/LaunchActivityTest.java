/*
 * Runs LaunchActivity under Robolectric against real HTTP servers started by serve and dead. With
 * no saved server it shows a hint and opens ServerActivity; with one it probes it on another
 * thread, writes the battle speed into the game's player prefs and starts the game after a pause.
 * When the probe fails it shows a diagnosis with buttons, offering "Play anyway" only when the
 * server does not report a parked state. Probes need real time, so the tests mix Thread.sleep and
 * settle with idle, which only moves the looper's clock.
 */
package dev.belsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends AppCase {
    /**
     * The server is saved before the activity is built, so it is already there when onCreate reads
     * it; null leaves none saved.
     */
    static Activity launch(String server) {
        if (server != null) ServerConfig.save(ctx(), server);
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    @Test
    public void withNoServerItOpensTheServerListOnce() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        Activity launch = controller.get();
        // Index 0 holds the title line, so the message is the second text.
        assertTrue(texts(launch).get(1).startsWith("Add a server to play."));
        assertEquals(ServerActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming the same instance does not open the server list a second time.
        controller.pause().resume();
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void aServerThatAnswersStartsTheGameAfterTheCheckWasShown() throws Exception {
        // The server reports a battle speed of 2.5, inside the accepted range of 0.5 to 3.
        String server = serve(null, "A", "", 0, 2.5);
        Activity launch = launch(server);
        // The trailing " ..." is what settle waits to disappear while the probe runs.
        assertEquals("Connecting to the server at " + ServerConfig.display(server) + " ...",
                texts(launch).get(1));
        SharedPreferences prefs = launch.getSharedPreferences("dev.belsatia.v2.playerprefs", 0);
        // Polls for up to 200 × 20 ms, about 4 s of real time, for the probe thread to write the
        // key.
        for (int i = 0; i < 200 && !prefs.contains(ServerConfig.BATTLE_SPEED_KEY); i++) Thread.sleep(20);
        Thread.sleep(200);
        assertEquals(2.5f, prefs.getFloat(ServerConfig.BATTLE_SPEED_KEY, 0), 0);
        // At 1400 ms of looper time nothing has been started yet, and by 1600 ms the game has
        // been, so the result stays on screen for a stretch between the two.
        idle(1400);
        assertNull(shadowOf(launch).peekNextStartedActivity());
        idle(200);
        Intent game = shadowOf(launch).getNextStartedActivity();
        assertEquals(LaunchActivity.GAME_ACTIVITY, game.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, game.getAction());
        assertTrue(launch.isFinishing());
        // The flag is what later stops rewrite from opening the gate over the game.
        assertTrue(ServerConfig.launchScreenPassed);
    }

    @Test
    public void aFailedCheckShowsTheDiagnosisAndOffersPlayAnywayUnlessParked() throws Exception {
        String dead = dead();
        Activity launch = launch(dead);
        settle(launch);
        List<String> shown = texts(launch);
        // dead() gives a port where nothing listens, so the probe gets no answer.
        assertTrue(shown.get(1).startsWith("No answer from " + ServerConfig.display(dead)));
        assertEquals(List.of("Try again", "Servers", "Play anyway"), shown.subList(2, 5));
        click(content(launch), "Try again");
        // Try again shows the connecting text at once, before the new probe ends.
        assertTrue(texts(launch).get(1).startsWith("Connecting"));
        settle(launch);
        click(content(launch), "Play anyway");
        assertEquals(LaunchActivity.GAME_ACTIVITY,
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        // This server reports the parked state "asleep", so the screen shows its message and only
        // two buttons, with no "Play anyway".
        Activity parked = launch(serve("asleep", "", "", 0, 1));
        settle(parked);
        assertEquals(List.of("Blazing Forge", ServerConfig.stateMessage("asleep"), "Try again", "Servers"),
                texts(parked));
    }

    @Test
    public void overTheGameBackMovesTheTaskBackInsteadOfClosing() {
        Intent overGame = new Intent(ctx(), LaunchActivity.class)
                .putExtra(LaunchActivity.EXTRA_OVER_GAME, true);
        Activity gate = Robolectric.buildActivity(LaunchActivity.class, overGame).setup().get();
        gate.onBackPressed();
        // Opened over the game, back leaves the activity running; opened on its own, back finishes
        // it.
        assertFalse(gate.isFinishing());
        Activity plain = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void theArtLoadsFromTheAppsAssets() {
        // Each of these names must load as a bitmap from the app's assets through GameUi.
        for (String name : new String[] {"window_frame", "window_bg", "corner_top", "corner_bottom",
                "box_frame", "btn_bg", "btn_frame", "btn_pattern"})
            assertNotNull(name, GameUi.bitmap(ctx(), name));
    }
}
