/*
 * Optionally writes the portal system property into the same preferences the settings screen
 * reads, then starts the package's launch intent under Robolectric. It keeps building whatever
 * activity the last one started until one starts nothing, and prints the screen it stopped on with
 * the URL it loads or shows.
 */
package com.lornetec.arabisk.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start, not a test: does Android's part at launch (README: mvn -B -q test -Dtest=Start -Dportal=URL).
// The portal URL given stands for the one the user saved earlier.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String portal = System.getProperty("portal", "");
        if (!portal.isEmpty()) {
            // Without the property the preferences are left as they are, and in a fresh
            // Robolectric run they are empty, so the launch acts as a first start.
            app.getSharedPreferences("default_server_url", Context.MODE_PRIVATE).edit().putString("url", portal).commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // Each activity is fully set up, and if it started another one (settings to portal), that
        // intent drives the next round. The chain of hand-offs is thus followed to the screen that
        // stays.
        while (intent != null) {
            Class<?> screen = Class.forName(intent.getComponent().getClassName());
            shown = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup().get();
            intent = shadowOf(shown).getNextStartedActivity();
        }
        System.out.println("On screen: " + shown.getClass().getSimpleName());
        if (shown instanceof WebViewActivity) {
            System.out.println("Portal loading: " + shadowOf(((WebViewActivity) shown).webView).getLastLoadedUrl());
        } else {
            // Otherwise the chain ended on the settings screen, whose field shows the saved URL,
            // empty on a first start.
            System.out.println("Portal URL field: \"" + ((ServerPortalSettingsActivity) shown).serverUrl.getText() + "\"");
        }
    }
}
