/*
 * Manages the saved server list: it lists each entry, probes it in the background and lets the
 * user choose, remove, test or add an address. refresh() rebuilds every row, and each row starts
 * its own probe thread that posts back through the main handler. The generation counter, which
 * refresh and onPause raise, marks older probe replies as stale. Every change is saved through
 * ServerConfig and then redrawn with refresh(). Picking a different server saves it and then ends
 * the whole process after a short delay.
 */
package dev.belsatia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * The server list. It shows every saved server with its live status, lets
 * you tap one to play on it or remove it, and lets you test and add a new
 * address, optionally with a name and an invite code.
 */
public final class ServerActivity extends Activity {

    /**
     * Each probe gives up after this many milliseconds, and the row then shows offline.
     */
    private static final int TIMEOUT_MS = 4000;
    private static final int GREY   = GameUi.INK_SOFT;
    private static final int GREEN  = GameUi.GOOD;
    private static final int RED    = GameUi.BAD;

    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout rows;
    private TextView empty;
    private TextView status;
    private EditText address;
    private EditText name;
    private EditText invite;
    /** One count per refresh: a probe that came back late must not paint
     * over the list it was fired for any more. */
    private int generation;
    /** Set once a new server has been chosen and the app is about to close,
     * so the choice is made only once. */
    private boolean leaving;

    /**
     * Builds the views once; the list itself is filled in by refresh() from onResume.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ServerConfig.init(this);
        GameUi.page(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(GameUi.window(this));
        GameUi.padWindow(this, page);

        page.addView(GameUi.heading(this, "Blazing Forge servers", 24));
        page.addView(text("Tap a server to play on it. Each server keeps its own account.", 14));
        empty = text("No server yet. Add one below to play.", 15);
        page.addView(empty);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        page.addView(rows);
        page.addView(button("Refresh", GameUi.GREEN_BUTTON, new View.OnClickListener() {
            @Override public void onClick(View v) {
                refresh();
            }
        }), buttonSpacing());

        page.addView(GameUi.heading(this, "Add a server", 20));
        page.addView(text("The address of the computer running the server, for example 192.168.1.20, "
                + "or the https address of a tunnel. Ask whoever hosts the server for it.", 14));
        name = field("Name (optional)", InputType.TYPE_CLASS_TEXT);
        page.addView(name);
        address = field("Address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        page.addView(address);
        invite = field("Invite code (optional)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        page.addView(invite);
        page.addView(text("Only if the host gave you one. A server that is open to invited players "
                + "only refuses new accounts without a valid code: if the game says registration "
                + "failed, check the code here. Leave it empty to keep a code saved earlier; to clear "
                + "a wrong code, remove the server and add it again.", 13));
        page.addView(button("Test connection", GameUi.GREEN_BUTTON, new View.OnClickListener() {
            @Override public void onClick(View v) {
                test();
            }
        }), buttonSpacing());
        page.addView(button("Add to the list", GameUi.ORANGE_BUTTON, new View.OnClickListener() {
            @Override public void onClick(View v) {
                add();
            }
        }), buttonSpacing());

        status = text("", 15);
        page.addView(status);

        // The list and the form can be taller than the screen, so the page scrolls; fillViewport
        // stretches a short page to full height.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                GameUi.windowWidth(this), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
        sp.setMargins(0, dp(8), 0, dp(8));
        scroll.addView(page, sp);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds and reprobes the list each time the screen comes back, so status and the
        // playing here mark stay current.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replies to probes fired before the pause are dropped; the refresh on resume starts new
        // ones.
        generation++;
    }

    /**
     * The result is truncated: 8 at a density of 2.75 gives 22 pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView v = GameUi.text(this, value, sp, GameUi.INK, false);
        v.setPadding(0, dp(6), 0, dp(6));
        return v;
    }

    private EditText field(String hint, int inputType) {
        EditText v = GameUi.field(this, hint, inputType);
        // Fields span the page width.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(4), 0, dp(4));
        v.setLayoutParams(p);
        return v;
    }

    private View button(String label, int color, View.OnClickListener tap) {
        return GameUi.button(this, label, color, tap);
    }

    private LinearLayout.LayoutParams buttonSpacing() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, dp(4));
        return p;
    }

    private static String display(String url) {
        return ServerConfig.display(url);
    }

    /**
     * There is one status line, and each message replaces the one before.
     */
    private void say(String message, boolean bad) {
        status.setTextColor(bad ? RED : GREEN);
        status.setText(message);
    }

    /** Rebuilds the whole list, probing every server. */
    private void refresh() {
        // The list comes from storage each time, so rows always match what was last saved.
        final int mine = ++generation;
        rows.removeAllViews();
        final String current = ServerConfig.current(this);
        final List<ServerConfig.Entry> list = ServerConfig.servers(this);
        empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        for (final ServerConfig.Entry entry : list) {
            // Every row built here is removable, so its menu always has three actions.
            row(mine, entry, current, true);
        }
    }

    private void row(final int mine, final ServerConfig.Entry entry, String current, boolean removable) {
        // equals(null) is false, so with no server in use no row is marked as playing.
        final boolean playing = entry.url.equals(current);
        final String where = display(entry.url)
                + (ServerConfig.invite(this, entry.url).isEmpty() ? "" : "  \u00b7  invite code saved")
                + (playing ? "  \u00b7  playing here" : "");

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        card.setPadding(padding, dp(12), padding, dp(12));
        // The server in use gets a stronger green tint (alpha 80), and the others a faint brown
        // one (alpha 48).
        card.setBackground(GameUi.box(this, playing
                ? Color.argb(80, 74, 160, 80) : Color.argb(48, 107, 74, 30)));

        final TextView title = GameUi.text(this, entry.name.isEmpty() ? display(entry.url) : entry.name, 18, GameUi.INK, true);
        card.addView(title);
        final TextView line = GameUi.text(this, "", 13, GREY, true);
        line.setText(where + "  \u00b7  checking ...");
        card.addView(line);
        final TextView motd = GameUi.text(this, "", 14, GameUi.INK, false);
        motd.setVisibility(View.GONE);
        card.addView(motd);

        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                choose(entry, removable);
            }
        });

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(4), 0, dp(4));
        rows.addView(card, p);

        // One thread per row, up to 20 with a full list; the rows fill in as their replies arrive,
        // in no fixed order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ServerConfig.Info info = ServerConfig.info(entry.url, TIMEOUT_MS);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row may already have been removed by a newer refresh, so a stale
                        // reply does nothing.
                        if (mine != generation || isFinishing()) {
                            return;
                        }
                        // A null info is shown as offline.
                        if (info == null) {
                            line.setText(where + "  \u00b7  offline");
                            line.setTextColor(RED);
                        } else {
                            line.setText(where + "  \u00b7  online"
                                    + (info.online < 0 ? "" : "  \u00b7  " + info.online + (info.online == 1 ? " player" : " players")));
                            line.setTextColor(GREEN);
                            // An unnamed entry takes the name its server
                            // uses; a named one keeps yours, and the
                            // server's name is shown below it.
                            if (entry.name.isEmpty() && !info.name.isEmpty()) title.setText(info.name);
                            // Example: an unnamed entry whose server says "Forge A" with motd "Hi"
                            // gets the title "Forge A", and then only "Hi" below. A row named
                            // "Home" shows "Forge A: Hi" below instead.
                            String extra = info.name.isEmpty() || info.name.equals(title.getText().toString())
                                    ? "" : info.name;
                            if (!extra.isEmpty()) extra += info.motd.isEmpty() ? "" : ": " + info.motd;
                            else extra = info.motd;
                            // With no server name to add and no motd, the line stays hidden.
                            if (!extra.isEmpty()) {
                                motd.setText(extra);
                                motd.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private void choose(final ServerConfig.Entry entry, boolean removable) {
        String title = entry.name.isEmpty() ? display(entry.url) : entry.name;
        // The index of each action is what picked() receives, so the order here must match the
        // checks below.
        final String[] actions = removable
                ? new String[] {"Play on this server", "Remove from the list", "Cancel"}
                : new String[] {"Play on this server", "Cancel"};
        GameUi.menu(this, title, actions, new GameUi.Pick() {
            @Override public void picked(int which) {
                if (which == 0) {
                    play(entry.url);
                } else if (which == 1 && actions.length == 3) {
                    remove(entry);
                }
            }
        });
    }

    private void remove(ServerConfig.Entry entry) {
        // The list is reloaded from storage and the entry is matched by url; if it is already
        // gone, the unchanged list is still saved.
        List<ServerConfig.Entry> list = ServerConfig.servers(this);
        int found = ServerConfig.find(list, entry.url);
        if (found >= 0) {
            list.remove(found);
        }
        // On failure the method returns before the invite or the chosen server is touched.
        if (!ServerConfig.saveServers(this, list)) {
            say("Could not save the list.", true);
            return;
        }
        // The invite code goes with the server it belonged to.
        ServerConfig.saveInvite(this, entry.url, null);
        // This compares against the saved choice, not the current one, and clears it only when
        // they match.
        if (entry.url.equals(ServerConfig.saved(this))) {
            // The chosen server was removed: forget the choice with it.
            ServerConfig.save(this, null);
            say("Removed. Pick or add a server to play.", false);
        } else {
            say("Removed " + display(entry.url) + ".", false);
        }
        refresh();
    }

    /** The typed address, normalized; null (with a reason on screen) when
     * it is not one the game can use. */
    private String typed() {
        // ServerConfig.clean gives null for input the game cannot use, and otherwise the
        // normalized form that is stored and compared.
        String normalized = ServerConfig.clean(address.getText().toString());
        if (normalized == null) {
            say("That is not an address. Use something like 192.168.1.20 or 192.168.1.20:18080.", true);
        }
        return normalized;
    }

    private void add() {
        final String fresh = typed();
        if (fresh == null) {
            return;
        }
        // An empty field is accepted and comes back empty; only a malformed code gives null.
        final String code = ServerConfig.cleanInvite(invite.getText().toString());
        if (code == null) {
            say("That is not an invite code. A code is 8 to 40 letters and digits, for example K7QW2MZP9HXA.", true);
            return;
        }
        List<ServerConfig.Entry> list = ServerConfig.servers(this);
        String label = ServerConfig.cleanName(name.getText().toString());
        // Matching the normalized address means the same server typed two ways updates one entry
        // instead of adding a second.
        int found = ServerConfig.find(list, fresh);
        if (found >= 0) {
            // Re-adding a saved address updates its name.
            list.set(found, new ServerConfig.Entry(label, fresh));
        } else {
            // The cap of 20 applies only to new entries, so a saved address can still be renamed
            // when the list is full.
            if (list.size() >= ServerConfig.MAX_SERVERS) {
                say("The list is full (20 servers). Remove one first.", true);
                return;
            }
            list.add(new ServerConfig.Entry(label, fresh));
        }
        // The list is saved before the invite, so a failed invite save still leaves the new entry
        // in the list.
        if (!ServerConfig.saveServers(this, list)) {
            say("Could not save the list.", true);
            return;
        }
        // A new code replaces the stored one; an empty field keeps the one
        // already stored.
        if (!code.isEmpty() && !ServerConfig.saveInvite(this, fresh, code)) {
            say("Could not save the invite code.", true);
            return;
        }
        // The fields are cleared only once everything has been saved, so a failed attempt keeps
        // what was typed.
        name.setText("");
        address.setText("");
        invite.setText("");
        say((found >= 0 ? "Updated " : "Added ") + display(fresh)
                + (code.isEmpty() ? "" : " with its invite code") + ". Tap it to play there.", false);
        refresh();
    }

    private void play(String url) {
        if (leaving) {
            return;
        }
        // Choosing the server already in use just closes this screen without restarting anything.
        if (url.equals(ServerConfig.current(this))) {
            // Already the server in use: nothing to change.
            finish();
            return;
        }
        // If saving fails, leaving stays false so the user can try again.
        if (!ServerConfig.save(this, url)) {
            say("Could not save the address.", true);
            return;
        }
        // Blocks a second choice during the 1500 ms before the process ends.
        leaving = true;
        say("Saved. Open Blazing Forge again to play on " + display(url) + ".", false);
        // After a moment to read the message, close the task and end the
        // process so the next launch starts on the new server.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ending the process drops everything held in memory, so the next launch starts in
                // a fresh process with the new server.
                finishAndRemoveTask();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1500);
    }

    private void test() {
        // Testing reads only the address field and saves nothing; the invite code takes no part in
        // it.
        final String server = typed();
        if (server == null) {
            return;
        }
        say("Contacting " + display(server) + " ...", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ServerConfig.Info info = ServerConfig.info(server, TIMEOUT_MS);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only finishing is checked here, so a reply that arrives after a pause
                        // still updates the status line.
                        if (isFinishing()) {
                            return;
                        }
                        if (info == null) {
                            say("No Blazing Forge server answered at " + display(server)
                                    + ". Check the address, that the server is running, and that this "
                                    + "device is on the same network.", true);
                        } else {
                            say("Connected to " + (info.name.isEmpty() ? "the Blazing Forge server"
                                            : "\"" + info.name + "\"")
                                    + " at " + display(server) + ". Press Add to the list to keep it.", false);
                        }
                    }
                });
            }
        }).start();
    }
}
