/*
 * Robolectric tests of the settings screen. Saving a URL stores it and opens a portal that loads
 * exactly that URL. An empty URL is refused with a toast and nothing is stored. A stored URL makes
 * the screen skip itself unless isFromWebView is set.
 */
package com.lornetec.arabisk.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lornetec.arabisk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerPortalSettingsActivityTest {
    static final String PORTAL = "http://localhost:8000/c/";
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The flag is static, so it is reset here to keep one test's value from leaking into the
        // next.
        ServerPortalSettingsActivity.isFromWebView = false;
        // Same file name and mode the activity reads, so values written here are the ones it sees.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("default_server_url", Context.MODE_PRIVATE);
    }

    @Test
    public void savedUrlOpensThePortalLoadingIt() {
        ServerPortalSettingsActivity settings = Robolectric.buildActivity(ServerPortalSettingsActivity.class).setup().get();
        settings.serverUrl.setText(PORTAL);
        settings.findViewById(R.id.save).performClick();

        assertEquals(PORTAL, prefs.getString("url", ""));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The portal is built from the very intent the settings screen started, which proves that
        // the saved URL travels through to the web view.
        WebViewActivity portal = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals(PORTAL, shadowOf(portal.webView).getLastLoadedUrl());
    }

    @Test
    public void emptyUrlIsRefused() {
        ServerPortalSettingsActivity settings = Robolectric.buildActivity(ServerPortalSettingsActivity.class).setup().get();
        settings.findViewById(R.id.save).performClick();

        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.empty_url), ShadowToast.getTextOfLatestToast());
        // Nothing was written, so the default empty string comes back.
        assertEquals("", prefs.getString("url", ""));
    }

    @Test
    public void laterStartGoesToThePortalUnlessOpenedFromIt() {
        // commit writes synchronously, so the value is in place before the activity is built.
        prefs.edit().putString("url", PORTAL).commit();
        ServerPortalSettingsActivity settings = Robolectric.buildActivity(ServerPortalSettingsActivity.class).setup().get();
        assertEquals(WebViewActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // openPortal finished the screen right after starting the portal.
        assertTrue(settings.isFinishing());

        // As if the portal had opened the settings: the screen now stays and shows the saved URL
        // for editing.
        ServerPortalSettingsActivity.isFromWebView = true;
        settings = Robolectric.buildActivity(ServerPortalSettingsActivity.class).setup().get();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(PORTAL, settings.serverUrl.getText().toString());
    }
}
