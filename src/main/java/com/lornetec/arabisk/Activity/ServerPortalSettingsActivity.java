/*
 * First screen of the app: it asks for the portal URL, stores it under "url" in the
 * default_server_url preferences and hands over to WebViewActivity. A later start with a URL
 * already saved goes straight to the portal unless the static isFromWebView is set, which lets the
 * portal send the user back here to edit the URL. Saving clears that flag again.
 */
package com.lornetec.arabisk.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lornetec.arabisk.R;

public class ServerPortalSettingsActivity extends Activity {
    /**
     * Static, so it outlives screen instances and is read by the next onCreate.
     */
    public static boolean isFromWebView = false;
    SharedPreferences default_server_url;
    EditText serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        default_server_url = getSharedPreferences("default_server_url", Context.MODE_PRIVATE);
        String url = default_server_url.getString("url", "");
        // Example: with "url" saved and the flag false, no layout is built, and the screen starts
        // the portal and finishes at once.
        if (!isFromWebView && !url.isEmpty()) {
            openPortal();
            return;
        }
        setContentView(R.layout.server_portal_settings);
        serverUrl = findViewById(R.id.server_url);
        serverUrl.setText(url);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so input of only spaces counts as empty: it is refused with
                // a toast and the stored URL stays unchanged.
                String url = serverUrl.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(ServerPortalSettingsActivity.this, R.string.empty_url, Toast.LENGTH_SHORT).show();
                    return;
                }
                default_server_url.edit().putString("url", url).apply();
                // Cleared so that the next launch skips this screen again.
                isFromWebView = false;
                openPortal();
            }
        });
    }

    void openPortal() {
        startActivity(new Intent(this, WebViewActivity.class));
        // Finishing removes this screen, so it isn't left under the portal.
        finish();
    }
}
