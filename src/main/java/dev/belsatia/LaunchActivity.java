/*
 * Shows a splash card that checks the saved server and starts the game by itself once the check
 * passes. onResume calls look(), which probes the server on a worker thread and posts the result
 * back through the main-thread handler. The shared attempt counter ties each posted reply to the
 * look that started it: openServers, onPause and play each raise it, so a reply that arrives after
 * any of these is dropped. play() is the one exit to the game, and the leaving flag keeps it from
 * running twice.
 */
package dev.belsatia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The first thing you see. It checks whether the saved server answers,
 * shows that for a moment and then starts the game on its own. When the
 * server does not answer it offers to try again, the server list and, for
 * some problems, playing anyway. With no server saved it opens the server
 * list.
 */
public final class LaunchActivity extends Activity {

    /** The launcher entry of the game this screen takes you to. */
    static final String GAME_ACTIVITY = "android.nt.project.NTActivity";

    /** Set when this screen is opened from inside the running game. */
    static final String EXTRA_OVER_GAME = "dev.belsatia.overGame";

    /** Opened over the game, Back moves the task to the background instead
     * of closing this screen. */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_OVER_GAME, false)) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
    /** Shortest time a successful check stays on screen before the game
     * starts. */
    private static final long SHOWN_FOR_MS = 1500;

    /**
     * Bound to the main looper so the worker thread's result is applied to the views on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private View retry;
    private View anyway;
    /** One count per look: a reply that comes back after a newer look, a
     * pause or a trip to the server list is ignored. */
    private int attempt;
    /** Set once the game is starting, so it is started only once. */
    private boolean leaving;
    /** With no server saved, the server list opens on its own only once. */
    private boolean offeredServers;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs before any other ServerConfig call here, including the one in look() that onResume
        // makes right after onCreate.
        ServerConfig.init(this);
        GameUi.page(this);

        int pad = GameUi.dp(this, 12);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(GameUi.window(this));
        GameUi.padWindow(this, card);

        TextView title = GameUi.heading(this, "Blazing Forge", 28);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        status = GameUi.text(this, "", 16, GameUi.INK, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, pad / 2, 0, pad);
        card.addView(status);

        retry = button(card, "Try again", GameUi.ORANGE_BUTTON, new View.OnClickListener() {
            @Override public void onClick(View v) {
                look();
            }
        });
        button(card, "Servers", GameUi.GREEN_BUTTON, new View.OnClickListener() {
            @Override public void onClick(View v) {
                openServers();
            }
        });
        anyway = button(card, "Play anyway", GameUi.ORANGE_BUTTON, new View.OnClickListener() {
            @Override public void onClick(View v) {
                play();
            }
        });

        FrameLayout layout = new FrameLayout(this);
        // The card is as wide as the window but never wider than 420dp, so it fills a phone and
        // stays a centered card on a large screen.
        layout.addView(card, new FrameLayout.LayoutParams(
                Math.min(GameUi.windowWidth(this), GameUi.dp(this, 420)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including coming back from the server list, so a
        // newly chosen server is checked at once.
        look();
    }

    private void openServers() {
        // Retires any look still in flight, so a reply cannot start the game while the server list
        // is on top.
        attempt++;
        startActivity(new Intent(this, ServerActivity.class));
    }

    /** Leaving the screen retires the look in flight. */
    @Override
    protected void onPause() {
        super.onPause();
        // Example: look() sets attempt to 3, the user leaves, and attempt becomes 4; the reply
        // still carries 3 and is ignored.
        attempt++;
    }

    private View button(LinearLayout card, String label, int color, View.OnClickListener tap) {
        View b = GameUi.button(this, label, color, tap);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = GameUi.dp(this, 8);
        card.addView(b, p);
        return b;
    }

    private void look() {
        // mine is the number this look owns; the posted reply compares it with attempt before it
        // does anything.
        final int mine = ++attempt;
        final String server = ServerConfig.current(this);
        if (server == null) {
            status.setTextColor(GameUi.BAD);
            status.setText("Add a server to play. Open Servers, type the address you were given, then tap it.");
            retry.setVisibility(View.GONE);
            anyway.setVisibility(View.GONE);
            // With nothing saved, take the player to the server list once.
            if (!offeredServers) {
                offeredServers = true;
                openServers();
            }
            return;
        }
        // Taken before the probe, so the time the check took counts toward the minimum display
        // time.
        final long started = SystemClock.uptimeMillis();
        status.setTextColor(GameUi.INK_SOFT);
        status.setText("Connecting to the server at " + ServerConfig.display(server) + " ...");
        retry.setVisibility(View.GONE);
        anyway.setVisibility(View.GONE);

        // The probe and the speed sync each wait up to 4000 ms, which is why they run off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Check the server; when it answers, also sync the battle
                // speed from it before the game starts.
                final String problem = ServerConfig.problem(server, 4000);
                if (problem == null) {
                    // Runs only after a null problem, which this code treats as success; a failed
                    // check skips the sync.
                    ServerConfig.syncBattleSpeed(LaunchActivity.this, server, 4000);
                }
                // Worked example: a check that took 400 ms waits 1100 ms more, and one that took
                // 2000 ms waits 0. A failure is shown at once.
                long wait = problem == null
                        ? Math.max(0, SHOWN_FOR_MS - (SystemClock.uptimeMillis() - started))
                        : 0;
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A stale reply, or one that arrives while the activity is finishing,
                        // leaves the screen as it is.
                        if (mine != attempt || isFinishing()) return;
                        if (problem == null) {
                            play();
                            return;
                        }
                        status.setTextColor(GameUi.BAD);
                        status.setText(problem);
                        retry.setVisibility(View.VISIBLE);
                        // Whether playing despite the error makes sense depends on the problem
                        // text, as ServerConfig.offersAnyway decides.
                        anyway.setVisibility(
                                ServerConfig.offersAnyway(problem) ? View.VISIBLE : View.GONE);
                    }
                }, wait);
            }
        }).start();
    }

    private void play() {
        // Both the automatic start and the Play anyway button come here; leaving makes the second
        // call a no-op.
        if (leaving || ServerConfig.current(this) == null) return;
        leaving = true;
        // Also retires any look still running, so its reply cannot reach play() after the game has
        // started.
        attempt++;
        ServerConfig.launchScreenPassed = true;
        // The game is started by its class name with ACTION_MAIN, and finish() then takes this
        // screen off the back stack.
        startActivity(new Intent(Intent.ACTION_MAIN)
                .setClassName(this, GAME_ACTIVITY));
        finish();
    }
}
