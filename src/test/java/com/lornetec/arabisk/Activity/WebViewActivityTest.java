/*
 * Robolectric tests of the portal screen, driven the way the portal page drives it: through the
 * Proxy JavaScript interface StalkerAPICall puts on the web view, key events, connectivity
 * broadcasts and lifecycle calls. A local HTTP server answers .m3u8 paths with a one-segment HLS
 * playlist and every other path with 188 zero bytes, and it records each requested path, so tests
 * can tell that the player really fetched a stream. setUp reaches the portal as the app does, from
 * the settings screen with a saved URL. tearDown destroys the portal unless the test already did,
 * then stops the server.
 */
package com.lornetec.arabisk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    static final String PORTAL = "http://localhost:8000/c/";
    /**
     * What the portal loads to pass a back action to the page; it is expected after the Back key
     * and after returning from VOD playback.
     */
    static final String BACK = "javascript:window.oncontextmenu();";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written from the server's handler threads and read on the test thread, hence a copy-on-write
     * list.
     */
    final List<String> asked = new CopyOnWriteArrayList<>();
    HttpServer server;
    String streams;
    ActivityController<WebViewActivity> controller;
    WebViewActivity portal;

    @Before
    public void setUp() throws Exception {
        ServerPortalSettingsActivity.isFromWebView = false;
        WebViewActivity.isFromVodPlay = false;
        // Port 0 lets the system pick a free port, which streams then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The playlist names one 10-second segment, seg0.ts, so a working HLS player asks for
            // /live.m3u8 and then /seg0.ts. Any other path gets a body the size of one MPEG-TS
            // packet.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u8")
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10,\nseg0.ts\n".getBytes()
                    : new byte[188];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streams = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The user saved the portal earlier; the launcher opens it.
        app.getSharedPreferences("default_server_url", Context.MODE_PRIVATE).edit().putString("url", PORTAL).commit();
        // The saved URL makes the launcher start the portal at once, and that started intent
        // builds the activity under test.
        ServerPortalSettingsActivity launcher = Robolectric.buildActivity(ServerPortalSettingsActivity.class).setup().get();
        controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        portal = controller.get();
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the portal itself.
        if (!portal.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    // Calls the box's API as the portal page does, through the Proxy on the web view.
    Object call(String name, Object... args) throws Exception {
        // Methods are found by name and argument count only, so boxed ints from the tests reach
        // int parameters through reflection.
        Object proxy = shadowOf(portal.webView).getJavascriptInterface("Proxy");
        for (Method method : proxy.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Proxy is a package-private class in another package, so its public methods can't
                // be invoked reflectively without this.
                method.setAccessible(true);
                return method.invoke(proxy, args);
            }
        }
        // Reached when no method has that name and arity, for example when a test misspells a
        // call.
        throw new NoSuchMethodException(name);
    }

    String lastLoaded() {
        return shadowOf(portal.webView).getLastLoadedUrl();
    }

    String playingUri(MediaSource source) {
        // The URI the source was built for, that is, the URL the portal asked to play with its
        // prefix removed.
        return source.getMediaItem().playbackProperties.uri.toString();
    }

    // The portal hands over to the settings screen, telling it that it came from the portal, and closes.
    void assertClickOpensTheSettings(Button button) {
        button.performClick();
        // Runs work posted to the main looper, so the click's effects are in place before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServerPortalSettingsActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ServerPortalSettingsActivity.isFromWebView);
        assertTrue(portal.isFinishing());
    }

    @Test
    public void portalPageGetsTheBoxApi() throws Exception {
        assertNotNull(shadowOf(portal.webView).getJavascriptInterface("stbWebWindow"));
        assertNotNull(shadowOf(portal.webView).getJavascriptInterface("sleeper"));
        // The Proxy reports the first MAC that NetworkUtility finds on the device.
        assertEquals(NetworkUtility.getMacAddresses(portal)[0], call("GetDeviceMacAddress"));

        // Starting a page load makes the activity load a script defining gSTB, which shows up as
        // the last loaded URL.
        shadowOf(portal.webView).getWebViewClient().onPageStarted(portal.webView, PORTAL, null);
        assertTrue(lastLoaded().contains("var gSTB = {};"));

        // A profile asked with undefined values reloads the portal once.
        String profile = PORTAL + "server/load.php?type=stb&action=get_profile&sn=undefined&JsHttpRequest=1-xml";
        WebView first = portal.webView;
        shadowOf(first).getWebViewClient().onLoadResource(first, profile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotSame(first, portal.webView);
        assertEquals(PORTAL, lastLoaded());
        WebView second = portal.webView;
        shadowOf(second).getWebViewClient().onLoadResource(second, profile);
        assertSame(second, portal.webView);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void liveStreamPlaysFullScreen() throws Exception {
        // The URL arrives with an "ffmpeg " prefix, which the activity strips; the other tests
        // compare playingUri with the bare URL. With top window 0, play goes full screen.
        call("Play", "ffmpeg " + streams + "live.m3u8");
        assertEquals(WebViewActivity.displayWidth, portal.videoView.getLayoutParams().width);

        // A URL ending in .m3u8 gives an HLS source.
        assertTrue(portal.mediaSource instanceof HlsMediaSource);
        assertTrue(portal.isFullscreen);
        assertEquals(View.VISIBLE, portal.videoView.getVisibility());
        assertSame(portal.player, portal.videoView.getPlayer());
        // The player loads on its own threads, so the test polls up to 100 times 50 ms apart
        // (about 5 s), idling the main looper each round, until the segment request arrives.
        for (int i = 0; i < 100 && !asked.contains("/seg0.ts"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // On failure the message lists every path that was asked for.
        assertTrue(asked.toString(), asked.contains("/live.m3u8") && asked.contains("/seg0.ts"));
    }

    @Test
    public void playerIsChosenByTheStreamType() throws Exception {
        // The source type follows the URL: .mpd gives DASH, .ism/Manifest gives Smooth Streaming,
        // and another ending such as .ts gives a progressive source.
        call("Play", "ffmpeg " + streams + "live.mpd");
        assertTrue(portal.mediaSource instanceof DashMediaSource);
        call("Play", "ffmpeg " + streams + "live.ism/Manifest");
        assertTrue(portal.mediaSource instanceof SsMediaSource);
        call("Play", "ffmpeg " + streams + "live.ts");
        assertTrue(portal.mediaSource instanceof ProgressiveMediaSource);
    }

    @Test
    public void streamPlaysInThePreviewWindow() throws Exception {
        // Top window 1 makes the next Play use the preview window instead of full screen.
        call("SetTopWin", 1);
        call("Play", "ffmpeg " + streams + "live.m3u8");
        assertEquals(streams + "live.m3u8", playingUri(portal.mediaSource));
        assertFalse(portal.isFullscreen);

        // Viewport values are on a 1920-wide scale and are resized to the display. On a 1280-wide
        // display, for example, width 640 becomes 1280*640/1920 = 426 after integer division, and
        // top 96 becomes 64.
        call("SetViewport", 640, 360, 1200, 96);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) portal.videoView.getLayoutParams();
        assertEquals(WebViewActivity.displayWidth * 640 / 1920, params.width);
        assertEquals(WebViewActivity.displayWidth * 96 / 1920, params.topMargin);

        // SetPIG with state 1 switches to full screen; state 0 returns to the preview layout,
        // where videoBack is shown and videoView is hidden.
        call("SetPIG", 1, 0, 0, 0);
        assertTrue(portal.isFullscreen);
        call("SetPIG", 0, 0, 0, 0);
        assertEquals(View.VISIBLE, portal.videoBack.getVisibility());
        assertEquals(View.GONE, portal.videoView.getVisibility());
    }

    @Test
    public void pauseContinueStop() throws Exception {
        call("Play", "ffmpeg " + streams + "live.m3u8");
        Player first = portal.player;
        // Pause stops the player outright: it doesn't just pause but drops back to idle.
        call("Pause");
        assertFalse(first.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());

        // Continue builds a new player for the same URL instead of restarting the old one.
        call("Continue");
        assertNotSame(first, portal.player);
        assertTrue(portal.player.getPlayWhenReady());
        assertEquals(streams + "live.m3u8", playingUri(portal.mediaSource));

        // Stop keeps the player object but ends playback and hides both video views.
        call("Stop");
        assertFalse(portal.player.getPlayWhenReady());
        assertEquals(View.GONE, portal.videoView.getVisibility());
        assertEquals(View.GONE, portal.videoBack.getVisibility());

        // The playback thread is captured before destroy, to show that destroying the portal
        // releases the player and ends that thread within 5 s.
        Thread playback = portal.player.getPlaybackLooper().getThread();
        controller.pause().stop().destroy();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void systemBarsHideAgainOnce() throws Exception {
        // Threads that exist beforehand, so that any timer the portal starts for this can be told
        // apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        View decor = portal.getWindow().getDecorView();
        // Shows the system bars, as a user gesture would; the portal is expected to hide them
        // again.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        // The re-hide is not immediate: the sleep gives it time to run, and idle then runs
        // whatever it posted to the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE,
                decor.getSystemUiVisibility());
        // Any new thread named as java.util.Timer names its threads must end within 1 s, so the
        // timer fires once and isn't left running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void vodOpensItsOwnScreenAndThePortalGoesBack() throws Exception {
        // An .mp4 URL is not played on the page: the portal starts VodPlayExo with it.
        call("Play", "ffmpeg " + streams + "movie.mp4");
        Intent started = shadowOf(portal).getNextStartedActivity();
        assertEquals(VodPlayExo.class.getName(), started.getComponent().getClassName());
        // Paused as the system would do when the VOD screen covers the portal; on resume the
        // portal loads BACK, because the player screen set isFromVodPlay.
        controller.pause();
        ActivityController<VodPlayExo> exo = Robolectric.buildActivity(VodPlayExo.class, started).setup();
        assertEquals(streams + "movie.mp4", exo.get().player.getCurrentMediaItem().playbackProperties.uri.toString());
        exo.pause().stop().destroy();
        controller.resume();
        assertEquals(BACK, lastLoaded());

        // A fresh load, so the BACK checked at the end comes from this round and is not left over
        // from the first.
        portal.webView.loadUrl(PORTAL);
        // An .avi URL goes to VODPlayActivity's platform VideoView instead.
        call("Play", "ffmpeg " + streams + "movie.avi");
        started = shadowOf(portal).getNextStartedActivity();
        assertEquals(VODPlayActivity.class.getName(), started.getComponent().getClassName());
        controller.pause();
        ActivityController<VODPlayActivity> vod = Robolectric.buildActivity(VODPlayActivity.class, started).setup();
        // The VideoView is the only child of the content frame, because VODPlayActivity sets it as
        // the whole content view.
        VideoView video = (VideoView) ((ViewGroup) vod.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(streams + "movie.avi", shadowOf(video).getVideoURIString());
        vod.pause().stop().destroy();
        controller.resume();
        assertEquals(BACK, lastLoaded());
    }

    @Test
    public void resolutionResizesTheLayout() throws Exception {
        // Each row holds the graphicres value sent, then the expected width and height of rel.
        // StalkerAPICall turns 1920, 1280 and 720 into heights 1080, 720 and 576.
        int[][] cases = {{1920, 1920, 1080}, {1280, 1280, 720}, {720, 720, 576}};
        for (int[] c : cases) {
            call("ExecAction", "graphicres " + c[0]);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) portal.rel.getLayoutParams();
            assertEquals(c[1], params.width);
            assertEquals(c[2], params.height);
        }
    }

    @Test
    public void macDialogLeadsToTheSettingsScreen() throws Exception {
        call("ShowMacDialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message starts with the first MAC that NetworkUtility finds, followed by a
        // full stop.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Your MAC Id is " + NetworkUtility.getMacAddresses(portal)[0] + "."));

        assertClickOpensTheSettings(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void remoteKeysAndMenu() throws Exception {
        // Back is not passed to the page as a key; the portal loads BACK instead.
        portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(BACK, lastLoaded());

        int[] reached = {0};
        // This view replaces the page's view to record the key code the activity forwards: the red
        // remote key arrives as F1.
        portal.webView = new WebView(portal) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                reached[0] = event.getKeyCode();
                return true;
            }
        };
        portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        assertEquals(KeyEvent.KEYCODE_F1, reached[0]);

        // Menu shows a dialog whose negative button opens the settings; its positive button closes
        // the portal, as the next test checks.
        portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertClickOpensTheSettings(menu.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void menuExitClosesThePortal() {
        portal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exit finishes the portal without starting any other screen.
        assertTrue(portal.isFinishing());
        assertEquals(null, shadowOf(portal).getNextStartedActivity());
    }

    @Test
    public void streamResumesWhenTheNetworkReturns() throws Exception {
        // The broadcast reaches the portal through ConnectivityReceiver; with nothing playing, it
        // creates no player and leaves the video hidden.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, portal.player);
        assertEquals(View.GONE, portal.videoView.getVisibility());

        call("Play", "ffmpeg " + streams + "live.m3u8");
        Player first = portal.player;
        // With a stream playing and the network up, the broadcast rebuilds the player on the same
        // URL.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, portal.player);
        assertEquals(streams + "live.m3u8", playingUri(portal.mediaSource));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the broadcast leaves the current player untouched.
        shadowOf(cm).setActiveNetworkInfo(null);
        Player second = portal.player;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, portal.player);
    }

    @Test
    public void pausedPortalIgnoresTheNetwork() throws Exception {
        call("Play", "ffmpeg " + streams + "live.m3u8");
        Player first = portal.player;
        // A paused portal keeps its player through a connectivity broadcast. It is resumed
        // afterwards so that tearDown can pause, stop and destroy it in order.
        controller.pause();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, portal.player);
        controller.resume();
    }

    @Test
    public void openPortalRebuildsTheWebView() throws Exception {
        WebView old = portal.webView;
        portal.openPortal("localhost:8001/c/", "00:1A:79:00:00:01", "user", "pass");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotSame(old, portal.webView);
        assertEquals("http://localhost:8001/c/", lastLoaded());
        assertEquals("00:1A:79:00:00:01", call("GetDeviceMacAddress"));
    }
}
