/*
 * Plays the static vod_url in an ExoPlayer PlayerView and starts as soon as the media is prepared.
 * The player fetches through the factory from StalkerApp. Like VODPlayActivity, it sets
 * WebViewActivity.isFromVodPlay so that the portal reacts on resume, and it releases the player
 * when destroyed.
 */
package com.lornetec.arabisk.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;

public class VodPlayExo extends Activity {
    public static String vod_url;
    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewActivity.isFromVodPlay = true;
        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);
        player = new SimpleExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(((StalkerApp) getApplication()).buildHttpDataSourceFactory()))
                .build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(vod_url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // Release frees the player's resources and its playback thread before the activity goes
        // away.
        player.release();
        super.onDestroy();
    }
}
