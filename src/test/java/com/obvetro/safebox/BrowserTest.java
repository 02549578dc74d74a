/*
 * Drives the app's browser screen through Robolectric against a small HTTP server on loopback,
 * which gives every page a title naming its request path. Robolectric's WebView loads nothing, so
 * show() fetches the page itself and replays the page-started, title and page-finished callbacks.
 * load() also adds the loaded URL to the view's history first. The tests check the address bar
 * text, back and forward, reload counts, favourites kept in SQLite across visits, mixed-content
 * and external-link handling, and how typed text becomes a search or an address.
 */
package com.obvetro.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvetro.safebox.activity.BrowserActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.db.DBHelper;
import com.obvetro.safebox.db.DbUrlOperator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The private browser, on pages served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private HttpServer server;
    private String site;

    @Before
    public void setUp() throws Exception {
        // Each test starts logged out.
        Global.user = null;
        // safebox.db belongs to this test's app.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        // Both cached instances are cleared together, so neither keeps a database from an earlier
        // test's application.
        ReflectionHelpers.setStaticField(DbUrlOperator.class, "instance", null);
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The title carries the path, so /a is titled 页面/a, which is the text the favourites
            // list shows and the tests later click.
            byte[] page = ("<html><head><title>页面" + exchange.getRequestURI().getPath() + "</title></head><body>hi</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The length counts the bytes of the UTF-8 page, not its characters, since the title
            // holds Chinese text.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        site = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Plays the part of the web engine, which Robolectric's WebView leaves out: it fetches the page
     * the view shows from the local server and tells the app's clients, as a WebView does.
     */
    private static void show(WebView web) throws Exception {
        String url = web.getOriginalUrl();
        // Only pages of the local server are fetched; any other URL fails here, with the URL as
        // the message.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
        // The match result is not checked, so a page without a title makes group(1) below throw.
        title.find();
        // The same order a WebView follows: started, then the title, then finished, so the app has
        // the title before the page counts as loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title.group(1));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** A new page: the engine loads what the app asked for and adds it to the history. */
    private static void load(Host host, WebView web) throws Exception {
        // Back and forward only have something to move between once the URL the app loaded is in
        // the shadow's history.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        show(web);
        host.settle();
    }

    private static Host go(Host host, String typed) {
        host.type(R.id.et_search, typed);
        // Returns the host so a call can be chained straight into load().
        return host.click(R.id.iv_search);
    }

    private static String address(Host host) {
        return ((TextView) host.view(R.id.et_search)).getText().toString();
    }

    @Test
    public void opensAddressesGoesBackAndForthAndKeepsFavourites() throws Exception {
        Host host = Host.home();
        host.clickText(Host.app().getString(R.string.home_item_browser));
        // With no favourites yet, the empty-list placeholder is shown.
        assertTrue(Host.visible(host.view(R.id.ctl_nourlcollect)));
        WebView web = (WebView) host.top().findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(web);

        load(go(host, site + "/a"), web);
        assertEquals("http://" + site + "/a", address(host));
        View like = host.view(R.id.iv_like);
        assertFalse(like.isSelected());
        host.click(R.id.iv_like);
        assertTrue(like.isSelected());
        // Page b is not a favourite, so the like button clears when it loads.
        load(go(host, site + "/b"), web);
        assertFalse(like.isSelected());

        // Back only sets the URL; show() then plays the load the real engine would do.
        host.click(R.id.iv_last);
        show(web);
        assertEquals("http://" + site + "/a", address(host));
        assertTrue(like.isSelected());
        host.click(R.id.iv_next);
        show(web);
        assertEquals("http://" + site + "/b", address(host));
        host.click(R.id.iv_refresh);
        // Refresh reloads the page in place rather than loading a URL again.
        assertEquals(1, engine.getReloadInvocations());

        // The favourites list shows page a by its title, and picking it loads its address.
        host.click(R.id.iv_collect);
        host.clickText("页面/a");
        assertEquals("http://" + site + "/a", engine.getLastLoadedUrl());

        // The favourite is kept in SQLite: a new visit lists it, and unliking removes it.
        host.click(R.id.iv_topLeft);
        host.clickText(Host.app().getString(R.string.home_item_browser));
        assertTrue(host.screen(), host.screen().contains("页面/a | http://" + site + "/a"));
        web = (WebView) host.top().findViewById(R.id.webview);
        // This time the list entry is picked by its address, and load() then shows it as a new
        // page.
        host.clickText("http://" + site + "/a");
        load(host, web);
        host.click(R.id.iv_like);
        host.click(R.id.iv_collect);
        // Unliking the only favourite empties both the list, whose placeholder returns, and the
        // table.
        assertTrue(Host.visible(host.view(R.id.ctl_nourlcollect)));
        assertEquals(0, DbUrlOperator.get().queryAllUrl().size());
    }

    @Test
    public void securePagesLoadNoPlainContentAndLinksNoAppTakesAreDropped() {
        Host host = Host.home();
        host.clickText(Host.app().getString(R.string.home_item_browser));
        WebView web = (WebView) host.top().findViewById(R.id.webview);
        // HTTPS pages are never allowed to load HTTP content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // No app here takes mail, map or phone links: the engine is told the link is handled.
        shadowOf(Host.app()).checkActivities(true);
        for (String link : new String[]{"mailto:a@example.org", "geo:0,0", "tel:10086"}) {
            assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        }
        // The browser is still on top, so no other screen opened for the dropped links.
        host.settle().top(BrowserActivity.class);
    }

    @Test
    public void keywordsAreSearchedAndAddressesOpened() {
        Host host = Host.home();
        host.clickText(Host.app().getString(R.string.home_item_browser));
        ShadowWebView engine = shadowOf((WebView) host.top().findViewById(R.id.webview));
        String[][] cases = {
                {"hello world", "http://www.baidu.com/s?wd=hello+world&ie=UTF-8"},
                {"保险箱", "http://www.baidu.com/s?wd=%E4%BF%9D%E9%99%A9%E7%AE%B1&ie=UTF-8"},
                {" www.example.org ", "http://www.example.org"},
                {"ftp.example.org", "ftp://ftp.example.org"},
                {"10.0.0.2", "http://10.0.0.2"},
                {"example.org/a b", "http://www.baidu.com/s?wd=example.org%2Fa+b&ie=UTF-8"},
                {"https://example.org/x", "https://example.org/x"},
        };
        for (String[] c : cases) {
            go(host, c[0]);
            // The typed text is the failure message, naming the case that broke.
            assertEquals(c[0], c[1], engine.getLastLoadedUrl());
        }
    }
}
