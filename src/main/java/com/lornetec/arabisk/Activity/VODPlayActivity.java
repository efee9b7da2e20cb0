/*
 * Plays the static vod_url full screen in a platform VideoView with standard media controls. The
 * URL must be set before this screen starts. It sets WebViewActivity.isFromVodPlay so that the
 * portal knows, once it resumes, that it is coming back from playback.
 */
package com.lornetec.arabisk.Activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VODPlayActivity extends Activity {
    public static String vod_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewActivity.isFromVodPlay = true;
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(vod_url));
        videoView.start();
    }
}
