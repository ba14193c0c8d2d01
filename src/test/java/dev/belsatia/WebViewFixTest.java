package dev.belsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.welvodex.unity.webview.BlazingWebViewFix;
import com.welvodex.unity.webview.UnityWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import android.nt.project.NTActivity;

/** BlazingWebViewFix as the web-view plug-in calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFixTest extends AppCase {
    private WebView web;
    private FrameLayout wrapper;

    @Before
    public void page() {
        Activity game = Robolectric.buildActivity(NTActivity.class).setup().get();
        wrapper = new FrameLayout(game);
        web = new WebView(game);
        web.setVisibility(View.GONE);
        wrapper.addView(web);
        game.setContentView(wrapper);
        BlazingWebViewFix.client = new UnityWebViewClient();
    }

    @Test
    public void showRevealsOnlyTheNewestRequestAfter600msAndHideRetiresIt() {
        BlazingWebViewFix.show(web, wrapper);
        assertEquals(View.INVISIBLE, web.getVisibility());
        idle(599);
        assertEquals(View.INVISIBLE, web.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, web.getVisibility());

        BlazingWebViewFix.hide(web);
        BlazingWebViewFix.show(web, wrapper);
        BlazingWebViewFix.hide(web);
        idle(600);
        assertEquals(View.GONE, web.getVisibility());
    }

    private static List<String> finishes() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityWebViewClient")) out.add(item.msg);
        return out;
    }

    @Test
    public void watchForceFinishesOnlyTheNewestUnfinishedLoadAfter10s() {
        BlazingWebViewFix.watch(web, "https://a.example/");
        idle(5000);
        BlazingWebViewFix.watch(web, "https://b.example/");
        idle(5000);
        assertEquals(List.of(), finishes());
        idle(5000);
        assertEquals(List.of("page finished https://b.example/ forced=true"), finishes());
        assertFalse("reported once", BlazingWebViewFix.finished());

        BlazingWebViewFix.watch(web, "https://c.example/");
        assertFalse(BlazingWebViewFix.finished());
        idle(10000);
        assertEquals(1, finishes().size());
    }
}
