/*
 * Hosts a web portal page in a full-screen landscape WebView and plays its streams in an ExoPlayer
 * view layered underneath or in front of it. Page scripts are given a gSTB object whose methods
 * forward to a JavaScript Proxy, and play, stop, window and resize requests come back through the
 * OnServerCommand callbacks. Those callbacks switch to the UI thread, then resize the player view,
 * swap which view is on top, and start or stop playback. The URL now playing is kept so a network
 * reconnect or ContinuePlay can rebuild the player from it, and onPause clears it. Key presses are
 * remapped for the page, and reloads rebuild the WebView from scratch.
 */
package com.lornetec.arabisk.Activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.iptvapp.maglibs.OnServerCommand;
import com.iptvapp.maglibs.StalkerAPICall;
import com.lornetec.arabisk.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends Activity implements ConnectionChange, OnServerCommand {
    static final String TAG = "WebViewActivity";
    /**
     * Static handle to the current activity, set in onCreate and cleared in onDestroy only if it
     * still points at this activity, so a newer instance is never nulled by an older one being
     * destroyed.
     */
    static WebViewActivity instance;
    /**
     * Snapped screen size shared through the static getters; setViewPort and getScale scale page
     * coordinates from it.
     */
    static int displayWidth;
    static int displayHeight;
    RelativeLayout rel;
    Button settingsButton;
    WebView webView;
    /**
     * Set from outside this class; onResume consumes it once, resetting it and sending the page
     * its back action.
     */
    public static Boolean isFromVodPlay = false;
    ActionBar actionBar;
    /**
     * Becomes true after the first get_profile retry and nothing in this class resets it, so that
     * retry happens at most once per activity and the xpcom.common.js injection only runs
     * afterwards.
     */
    boolean reloaded;
    SharedPreferences default_server_url;
    Date lastBack = new Date();
    AlertDialog menu_option_alert;
    String lastPortalUrl;
    String mac = "";
    String portalUser;
    String portalPass;
    boolean isFullscreen;
    /**
     * Last stream URL handed to PlayStream; empty means nothing to resume, which ConnectionChange
     * checks and onPause restores.
     */
    String playing_url_now ="";
    View videoBack;
    PlayerView videoView;
    String portalUrl = "";
    SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    DefaultTrackSelector trackSelector;
    MediaSource mediaSource;


    /**
     * Registers this activity for connectivity callbacks; onPause undoes it, so only a visible
     * activity gets reconnect events.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ConnectivityReceiver.mcontext = this;

        if (isFromVodPlay)
        {
            isFromVodPlay = false;
            goBack();
        }

    }



    /**
     * When the network comes back and a stream was playing, the whole player is rebuilt from the
     * saved URL rather than resumed.
     */
    @Override
    public void ConnectionChange() {
        if (Utils.checkNetworkAvailable(this) && !playing_url_now.isEmpty()) {
            PlayStreamExo(playing_url_now);

        }

    }

    public static WebViewActivity getInstance() {
        return instance;
    }


    /**
     * Hides the action bar if the activity has one, then sets the decor view's system UI
     * visibility flags directly.
     */
    public static void hideActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(8);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        setContentView(R.layout.webview_activity);

        // The portal URL comes from the "url" key of this private preferences file; when it is
        // missing the WebView is asked to load an empty string.
        default_server_url = getSharedPreferences("default_server_url", Context.MODE_PRIVATE);

        portalUrl = default_server_url.getString("url", "");


        // UI initializing
        final View decorView = getWindow().getDecorView();

        // Navigation and status bars are hidden; on KitKat and later the immersive flag keeps them
        // hidden until the user swipes.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar

        ;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        decorView.setSystemUiVisibility(uiOptions);
        // Whenever the system bars change visibility, a one-shot Timer firing after 1 ms cancels
        // itself and reapplies the hide flags; the Timer thread may not touch views, so the work
        // is posted to the UI thread.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar

                                ;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                                }
                                decorView.setSystemUiVisibility(uiOptions);
                                final ActionBar actionBar = getActionBar();
                                if (actionBar != null) {
                                    actionBar.hide();
                                }
                            }
                        });
                    }
                }, 1);
            }
        });


        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        w.getDefaultDisplay().getSize(size);
        displayHeight = size.y;
        // Sizes near common panel heights are snapped, so anything between 1001 and 1399 becomes
        // 1079, and 651 to 799 becomes 720; other values are kept as measured.
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1079;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }
        displayWidth = size.x;
        // Widths are snapped the same way, 1851 to 1999 to 1920 and 1201 to 1349 to 1280; for
        // example a 1366x768 screen stays 1366 wide and becomes 720 high.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }



        rel = findViewById(R.id.layout_main);
        // set rel position
        if (displayWidth <= 1280) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rel
                    .getLayoutParams();
            params.width = 1280;
            params.height = 720;
            rel.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rel
                    .getLayoutParams();
            params.width = displayWidth;
            params.height = displayHeight;
            rel.setLayoutParams(params);

        }

        webView = findViewById(R.id.webview_main);
        webView.setBackgroundColor(Color.TRANSPARENT);
        videoBack = findViewById(R.id.movie_base);

        // Only the first address returned is used; it is shown in the MAC dialog and passed to
        // StalkerAPICall in initWebView.
        mac = NetworkUtility.getMacAddresses(this)[0];

        actionBar = getActionBar();
        hideActionBar(this);

        videoView = findViewById(R.id.movie);
        // The player view takes focus first; later playback calls move focus back to the WebView
        // so the page receives the remote keys.
        videoView.requestFocus();




        // initWebView must run before loadUrl so the clients, settings and JavaScript interfaces
        // are in place when the first page starts.
        initWebView();
        webView.loadUrl(portalUrl);


    }

    /**
     * Shows a non-cancelable dialog with the device MAC; its only button flags the settings screen
     * as opened from here, opens it and closes this activity.
     */
    void showMacDialog() {


        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this, AlertDialog.THEME_HOLO_DARK);
        alertDialogBuilder.setTitle("MAC ID");
        alertDialogBuilder
                .setMessage("Your MAC Id is "
                        + mac
                        + ". Please contact your provider to register it.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServerPortalSettingsActivity.isFromWebView = true;
                        startActivity(new Intent(WebViewActivity.this, ServerPortalSettingsActivity.class));
                        finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Resizes the main layout to a video mode chosen by height: 1080 gives 1920 wide, 576 gives
     * 720 wide, and any other height keeps 1280 wide with that height.
     */
    void resizeLayout(int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rel
                .getLayoutParams();
        int width = 1280;
        if (height == 1080) {
            width = 1920;
        } else if (height == 576) {
            width = 720;
        }
        params.width = width;
        params.height = height;
        rel.setLayoutParams(params);
    }

    /**
     * Stops playback and rewinds to the start; any exception, including one from a player that was
     * never built, is swallowed, so callers can use it at any time.
     */
    void StopEXoPlay() {
        try{
            player.setPlayWhenReady(false);
            player.stop();
            player.seekTo(0);
        }catch (Exception e){

        }


    }

    /**
     * Each call releases any existing player and builds a new one with adaptive track selection,
     * so playback restarts from the beginning of the given URL.
     */
    void PlayStreamExo(String url) {
       try{
           if (player != null) {
               player.setPlayWhenReady(false);
               player.stop();
               player.release();
               player = null;
               mediaSource = null;
               trackSelector = null;
           }
       }catch (Exception e){

       }

        // The HTTP data source factory comes from the application object, which must be a
        // StalkerApp or the cast fails.
        dataSourceFactory = buildDataSourceFactory();
        // Create the player
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        videoView.setPlayer(player);
        // Prepare the player with the source.
        player.setPlayWhenReady(true);
        // Play-when-ready is set before prepare, so playback starts as soon as enough media is
        // buffered.
        mediaSource = buildMediaSource(Uri.parse(url));
        player.prepare(mediaSource);



        // runOnUiThread runs at once when already on the UI thread. In full-screen mode the
        // WebView is raised above the video and keeps focus so its overlay handles keys; otherwise
        // the video view is raised above the page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoBack.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);

                if (isFullscreen) {
                    videoView.clearFocus();
                    webView.requestFocus();
                    webView.requestFocusFromTouch();
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    webView.bringToFront();
                } else {
                    videoView.bringToFront();
                }
            }
        });
    }

    private MediaSource buildMediaSource(Uri uri) {
        return buildMediaSource(uri, null);
    }

    /**
     * The stream type is inferred from the URI, or from the override extension when one is given:
     * a .m3u8 path gives HLS, .mpd gives DASH, and a path with no recognised extension falls to
     * progressive playback. Any other type throws IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        return ((StalkerApp) getApplication()).buildHttpDataSourceFactory();
    }

    /**
     * Resets the WebView's history, form data and cache, then installs the scale, clients,
     * settings and JavaScript bridges; reloadWebview calls it again for each new WebView.
     */
    void initWebView() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        // The page is zoomed relative to a 1280-wide design: 1920 gives 150 percent, 1280 gives
        // 100, 1024 gives 80.
        int scale = getScale();
        webView.setInitialScale(scale);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Returning true marks every console message as handled, so page console output is
        // dropped.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                return true;
            }

        });

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Caching is turned off here on top of the cache clear above, so every page and script is
        // fetched again from the server.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setAllowContentAccess(true);
        // The page is sent a fixed set-top-box user agent instead of the WebView default.
        ws.setUserAgentString("Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // When the page fetches global.js, the page-global debug flag is set to 1.
                if (url.contains("global.js")) {
                    view.loadUrl("javascript:debug=1;");
                }

                // After the single reload, the gSTB shim is injected again as soon as
                // xpcom.common.js is fetched.
                if (reloaded && url.contains("xpcom.common.js")) {
                    view.loadUrl(
                            "javascript:var func_list = ['Debug', 'InitPlayer', 'DeinitPlayer', 'RDir', 'GetDeviceMacAddress', 'ExecAction', 'SetTopWin', 'GetDeviceSerialNumber', 'Version', 'GetDeviceModelExt', 'GetWifiLinkStatus', 'GetLanLinkStatus', 'GetUID', 'GetDeviceVersionHardware', 'GetHDMIConnectionState',"
                                    + "'GetSaturation', 'GetContrast', 'GetBrightness', 'SetSaturation', 'SetContrast', 'SetBrightness', 'Play', 'Pause', 'Continue', 'Stop', 'StartRecording', 'StopRecording', 'SetAspect', 'SetBufferSize', 'SetupSPdif', 'EnableAppButton', 'SetWebProxy', 'EnableServiceButton',"
                                    + "'EnableVKButton', 'SetLedIndicatorLevels', 'SetLedIndicatorMode', 'SetCheckSSLCertificate', 'SetSettingsInitAttr', 'SetViewport', 'SetUserFlickerControl', 'SetDefaultFlicker', 'SetLoop', 'SetMicVolume', 'SetVolume', 'SetSubtitlesFont', 'SetAudioLangs', 'SetSubtitleLangs', 'SetupRTSP',"
                                    + "'LoadCASIniFile', 'SetCASParam', 'SetAdditionalCASParam', 'SetCASDescrambling', 'SetCASType', 'Set3DConversionMode', 'GetPosTime', 'SetPosTime', 'GetMediaLen', 'SetAudioPID', 'GetAudioPID', 'SetSubtitles', 'GetSubtitlePIDs', 'GetSubtitlePID', 'SetSubtitlePID',"
                                    + "'SetSubtitlesEncoding','LoadExternalSubtitles', 'StandBy', 'SetBufferLoad', 'GetBufferLoad',"
                                    + "'SetScreenSaverImplUrl', 'SetScreenSaverInitAttr', 'SetScreenSaverTime', 'SetObjectCacheCapacities', 'SetListFileExt', 'SetListFilesExt', 'SetPIG', 'prototype', 'LoadUserData', 'SaveUserData', 'GetHashVersion1'];"
                                    + "var gSTB = {};" + "func_list.map(function(id){"
                                    + "gSTB[id]=function(){ "
                                    + "if (debug==0)debug = 1;"
                                    + "/*if (id == 'SetScreenSaverTime') {"
                                    + "if (window.devicePixelRatio >= 1.5) { "
                                    + "alert('This is a high-density screen ' + screen.height + ',' + screen.width + ',' + window.innerHeight); "
                                    + "} else if (window.devicePixelRatio == 0.75) {"
                                    + "alert('This is a low-density screen ' + screen.height + ',' + screen.width);"
                                    + "}}*/" + "try{"
                                    + "return Proxy[id].apply(Proxy, arguments);"
                                    + "}catch(e) { console.log('ERROR: ' + e + ', method ' + id);return false;}}});");

                }
                // A get_profile request containing "undefined" triggers one reload of the last
                // started page URL; reloaded is set right after reloadWebview, before its delayed
                // load runs, so the retry cannot repeat.
                if (url.contains("get_profile") && url.contains("undefined")
                        && url.contains("JsHttpRequest") && !reloaded) {
                    portalUrl = lastPortalUrl;
                    reloadWebview();
                    reloaded = true;
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The URL of each page start is remembered so the get_profile retry can reload the
                // same page.
                lastPortalUrl = url;
                // On each page start a global gSTB object is built whose listed methods forward
                // their arguments to the page's Proxy object; if a call throws, the error is
                // logged to the console and the method returns false.
                view.loadUrl(
                        "javascript:var func_list = ['Debug', 'InitPlayer', 'DeinitPlayer', 'RDir', 'GetDeviceMacAddress', 'ExecAction', 'SetTopWin', 'GetDeviceSerialNumber', 'Version', 'GetDeviceModelExt', 'GetWifiLinkStatus', 'GetLanLinkStatus', 'GetUID', 'GetDeviceVersionHardware', 'GetHDMIConnectionState',"
                                + "'GetSaturation', 'GetContrast', 'GetBrightness', 'SetSaturation', 'SetContrast', 'SetBrightness', 'Play', 'Pause', 'Continue', 'Stop', 'StartRecording', 'StopRecording', 'SetAspect', 'SetBufferSize', 'SetupSPdif', 'EnableAppButton', 'SetWebProxy', 'EnableServiceButton',"
                                + "'EnableVKButton', 'SetLedIndicatorLevels', 'SetLedIndicatorMode', 'SetCheckSSLCertificate', 'SetSettingsInitAttr', 'SetViewport', 'SetUserFlickerControl', 'SetDefaultFlicker', 'SetLoop', 'SetMicVolume', 'SetVolume', 'SetSubtitlesFont', 'SetAudioLangs', 'SetSubtitleLangs', 'SetupRTSP',"
                                + "'LoadCASIniFile', 'SetCASParam', 'SetAdditionalCASParam', 'SetCASDescrambling', 'SetCASType', 'Set3DConversionMode', 'GetPosTime', 'SetPosTime', 'GetMediaLen', 'SetAudioPID', 'GetAudioPID', 'SetSubtitles', 'GetSubtitlePIDs', 'GetSubtitlePID', 'SetSubtitlePID',"
                                + "'SetSubtitlesEncoding','LoadExternalSubtitles', 'StandBy', 'SetBufferLoad', 'GetBufferLoad',"
                                + "'SetScreenSaverImplUrl', 'SetScreenSaverInitAttr', 'SetScreenSaverTime', 'SetObjectCacheCapacities', 'SetListFileExt', 'SetListFilesExt', 'SetPIG', 'prototype', 'LoadUserData', 'SaveUserData', 'GetHashVersion1'];"
                                + "var gSTB = {};" + "func_list.map(function(id){"
                                + "gSTB[id]=function(){ "
                                + "if (debug==0)debug = 1;"
                                + "/*if (id == 'SetScreenSaverTime') {"
                                + "if (window.devicePixelRatio >= 1.5) { "
                                + "alert('This is a high-density screen ' + screen.height + ',' + screen.width + ',' + window.innerHeight); "
                                + "} else if (window.devicePixelRatio == 0.75) {"
                                + "alert('This is a low-density screen ' + screen.height + ',' + screen.width);"
                                + "}}*/" + "try{"
                                + "return Proxy[id].apply(Proxy, arguments);"
                                + "}catch(e) { console.log('ERROR: ' + e + ', method ' + id);return false;}}});");

            }
        });

        try {
            // The StalkerAPICall object gets this activity, the credentials, the MAC and the
            // WebView; no reference to it is kept here. portalUser and portalPass stay null until
            // openPortal sets them.
            new StalkerAPICall(this, portalUser, portalPass, mac, webView);
            // The page sees these as stbWebWindow and sleeper; any exception during this block is
            // swallowed.
            webView.addJavascriptInterface(new STBWebWindow(), "stbWebWindow");
            webView.addJavascriptInterface(new Sleeper(), "sleeper");

            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } catch (Exception ex) {
        }

    }

    /**
     * Stops playback, removes any settings button, and destroys the current WebView, then adds a
     * fresh 1920x1080 one as the last child of the layout so it is drawn above the other views.
     */
    public void reloadWebview() {
        StopEXoPlay();
        if (settingsButton != null) {
            rel.removeView(settingsButton);
            settingsButton = null;
        }

        if (webView != null) {
            rel.removeView(webView);
            webView.destroy();
        }
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                1920, 1080);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        rel.addView(webView, lParams);
        initWebView();

        // The portal is loaded 200 ms later on the UI thread's Handler, after the new view has
        // been added and initialised.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(portalUrl);
            }
        }, 200);

    }

    public void openPortal(String host, String mac, String user, String pass) {
        portalUrl = host;
        if (!portalUrl.startsWith("http://") && !portalUrl.startsWith("https://")) {
            portalUrl = "http://" + portalUrl;
        }
        this.mac = mac;
        portalUser = user;
        portalPass = pass;
        reloadWebview();

    }

    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    private int getScale() {
        return (int) (displayWidth / 1280d * 100d);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Reload menu item only exists up to KitKat; newer versions get the dialog from
        // onKeyDown instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            menu.add(0, 0, 0, "Reload");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by title text, so the Reload item must keep exactly that title. The
        // action bar is hidden again after any selection.
        if (item.getTitle().equals("Reload")) {
            try {
                StopEXoPlay();
            } catch (Exception e) {
                e.printStackTrace();
            }
            reloadWebview();
        }
        if (actionBar != null) {
            actionBar.hide();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stretches the player view and its backdrop over the whole snapped display with zero margins,
     * gives focus to the WebView and marks full-screen mode, then hides the action bar again two
     * seconds later.
     */
    void enterFullscreen() {



        videoView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        params.width = getScreenWidth();
        params.height = getScreenHeight();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        try {

            videoView.setLayoutParams(params);
            videoBack.setLayoutParams(params);
        } catch (Exception ex) {
        }

        videoView.clearFocus();
        webView.requestFocus();
        webView.requestFocusFromTouch();
        isFullscreen = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideActionBar(WebViewActivity.this);
            }
        }, 2000);
    }

    /**
     * Places the preview window using page coordinates from a 1920-wide space, scaled by
     * displayWidth/1920 on both axes. With displayWidth 1280, xsize 960, ysize 540 and y 90 the
     * view is 640x360 with a 60 px top margin.
     */
    void setViewPort(int xsize, int ysize, int x, int y) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();

        params.width = (displayWidth * xsize) / 1920;
        params.height = (displayWidth * ysize) / 1920;
        // The right margin is 85 density-independent pixels, so 170 px at density 2, and the view
        // is pinned to the parent's right edge.
        params.rightMargin = (int) (85 * metrics.density);
        params.topMargin = (displayWidth * y) / 1920;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        try {

            videoView.setLayoutParams(params);
            videoBack.setLayoutParams(params);
        } catch (Exception ex) {
        }

        videoView.clearFocus();
        webView.requestFocus();
        webView.requestFocusFromTouch();
        isFullscreen = false;


    }

    /**
     * When the player is not ready, or does not exist and the check throws, the backdrop is shown
     * so the screen is not blank while loading; the WebView then goes above the full-screen video.
     */
    @Override
    public void SetFullScreen() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {

                    if (player.getPlaybackState()!= Player.STATE_READY) {
                        videoBack.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    videoBack.setVisibility(View.VISIBLE);
                }
                enterFullscreen();
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.bringToFront();
            }
        });
    }

    /**
     * A ready player is shown in front of the page. Otherwise, including when there is no player,
     * the backdrop is shown in front and the video view is hidden.
     */
    @Override
    public void SetPreviewWindow() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (player.getPlaybackState()== Player.STATE_READY) {
                        videoBack.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.bringToFront();
                        return;
                    }
                } catch (Exception e) {

                }

                videoBack.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                videoBack.bringToFront();

            }
        });

    }

    /**
     * The requested height is applied to the main layout by resizeLayout on the UI thread.
     */
    @Override
    public void ExecAction(final int height) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                resizeLayout(height);
            }
        });
    }

    /**
     * Stops playback and hides both the player view and its backdrop, leaving only the page
     * visible.
     */
    @Override
    public void Stop() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {

                    StopEXoPlay();
                    videoView.setVisibility(View.GONE);
                    videoBack.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void SetPlayingWindow(final int xsize, final int ysize, final int x, final int y) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                setViewPort(xsize, ysize, x, y);
            }
        });

    }

    /**
     * Rebuilds the player from the saved URL, which restarts it; after onPause has cleared the
     * URL, the empty string is parsed and the resulting exception is swallowed.
     */
    @Override
    public void ContinuePlay() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {

                    PlayStreamExo(playing_url_now);
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Pausing stops playback and rewinds to zero, so a later ContinuePlay starts the stream again
     * rather than resuming in place.
     */
    @Override
    public void Pause() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    StopEXoPlay();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void Play(final String playingUri,final int topwin) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PlayStream(playingUri,topwin);

            }
        });
    }

    /**
     * The command may hold several space-separated tokens and only the last is the URL, so "tag
     * path/movie.mp4" plays "path/movie.mp4"; that URL is saved first so reconnects and
     * ContinuePlay can restart it.
     */
    void PlayStream(String playingUri, int topWin) {

        String[] playUrls_temp = playingUri.split(" ");


        playing_url_now = playUrls_temp[playUrls_temp.length - 1];

        // With topWin 0, URLs containing .avi open VODPlayActivity; .mkv, .mp4, timeshift or
        // duration open VodPlayExo. Anything else plays full screen here with focus left on the
        // WebView.
        if (topWin == 0) {


            String[] playUrls = playingUri.split(" ");
            String url = playUrls[playUrls.length - 1];
            if (url.contains(".avi")) {
                VODPlayActivity.vod_url = url;
                startActivity(new Intent(this, VODPlayActivity.class));
            } else if (url.contains(".mkv") || url.contains(".mp4")) {
                VodPlayExo.vod_url = url;
                startActivity(new Intent(this, VodPlayExo.class));
            } else if (url.contains("timeshift") || url.contains("duration")) {
                VodPlayExo.vod_url = url;
                startActivity(new Intent(this, VodPlayExo.class));
            } else {
                enterFullscreen();
                PlayStreamExo(playUrls[playUrls.length - 1]);
                videoView.clearFocus();
                webView.requestFocus();
                webView.requestFocusFromTouch();
                videoView.clearFocus();
                webView.requestFocus();
                webView.requestFocusFromTouch();
            }

        } else {
            videoBack.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            videoBack.bringToFront();
            String[] playUrls = playingUri.split(" ");
            PlayStreamExo(playUrls[playUrls.length - 1]);
            System.out.println("Play URL:"+playUrls[playUrls.length - 1]);
            videoView.clearFocus();
            webView.requestFocus();
            webView.requestFocusFromTouch();
        }


    }

    /**
     * Called through OnServerCommand; the dialog is built on the UI thread.
     */
    @SuppressLint("NewApi")
    @Override
    public void ShowMacDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showMacDialog();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A Home key release is reported as handled so it is not passed on.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }

    }

    /**
     * Back is delivered to the page by calling its window.oncontextmenu handler; if the page has
     * none, the script fails inside the page and nothing is thrown here.
     */
    private void goBack() {
        try {
            webView.loadUrl("javascript:window.oncontextmenu();");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The red, green, yellow and blue remote keys are sent to the WebView as F1 to F4 key-down
        // events. Only key-down is consumed, so the matching key-up events go to the default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_YELLOW
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            goBack();
            return true;
        }
        // Back first removes a settings button if there is one, then dismisses an open option
        // dialog; the try covers the case where that dialog was never created. Otherwise the back
        // action goes to the page, and the key is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (settingsButton != null) {
                rel.removeView(settingsButton);
                settingsButton = null;
                return true;
            }

            try {
                if (menu_option_alert.isShowing()) {
                    menu_option_alert.dismiss();
                    return true;
                }
            } catch (Exception e) {

            }

            goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {

            // After KitKat, Menu opens a non-cancelable dialog whose Exit button stops playback
            // and finishes, and whose Reload button opens the settings screen flagged as coming
            // from here and finishes. The key is still passed to the default handler afterwards.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                AlertDialog.Builder alertDialogBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialogBuilder = new AlertDialog.Builder(
                            this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    alertDialogBuilder = new AlertDialog.Builder(
                            this);
                }
                alertDialogBuilder.setTitle("Demo IpTV");
                alertDialogBuilder
                        .setMessage("Please Choose an Option");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                    StopEXoPlay();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                finish();
                            }
                        });
                alertDialogBuilder.setNegativeButton("Reload",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try{
                                    StopEXoPlay();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                ServerPortalSettingsActivity.isFromWebView = true;
                                startActivity(new Intent(WebViewActivity.this, ServerPortalSettingsActivity.class));
                                finish();
                            }
                        });
                menu_option_alert = alertDialogBuilder.create();
                menu_option_alert.setCanceledOnTouchOutside(false);
                menu_option_alert.show();
            }

        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Bridge exposed to page scripts as stbWebWindow: windowId always returns 1 and every other
     * method does nothing.
     */
    class STBWebWindow {

        final static String tag = "STBWebWindow";

        @JavascriptInterface
        public int windowId() {
            return 1;
        }


        @JavascriptInterface
        public void close() {

        }

        @JavascriptInterface
        public void windowShow(int id) {

        }

        @JavascriptInterface
        public void windowHide(int id) {


        }


        @JavascriptInterface
        public void messageBroadcast(String message) {


        }

        @JavascriptInterface
        public void messageSend(int wid, String message) {


        }

        @JavascriptInterface
        public void messageSend(int wid, String message, String callbacks) {

        }
    }

    /**
     * Exposed as sleeper; it blocks the thread that runs the call, which for JavaScript interface
     * calls is a WebView background thread rather than the UI thread.
     */
    class Sleeper {
        @JavascriptInterface
        public void sleep(int millis) {
            try {
                Thread.sleep(millis);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Playback is stopped before the player is released, and the static instance is cleared only
     * if it still refers to this activity.
     */
    @Override
    protected void onDestroy() {


        StopEXoPlay();
        if (player != null) {
            player.release();
        }
        if (instance == this) {
            instance = null;
        }
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Clearing the connectivity context and the saved URL means a reconnect while paused cannot
     * restart a stream in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ConnectivityReceiver.mcontext = null;
        StopEXoPlay();
        playing_url_now = "";

    }


}
