/*
 * Plays one media path with ExoPlayer. start passes the path as the "extra_path" extra. onCreate
 * builds the player, binds it to the PlayerView, plays the item at once and publishes the path in
 * PlayerState.currentPath. onPause and onResume pause and resume playback. onDestroy releases the
 * player, resets the shared path and clears temp files.
 */
package com.obvetro.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obvetro.safebox.client.PlayerState;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.utils.FileUtil;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obvetro.safebox.R;

public class MediaPlayerActivity extends BaseActivity {

    public PlayerView playerView;
    public SimpleExoPlayer player;

    public static void start(Activity activity, String path) {
        Intent intent = new Intent(activity, MediaPlayerActivity.class);
        intent.putExtra("extra_path", path);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mediaplayer);
        // The path is parsed as a Uri without any check, so callers must always supply the extra.
        String path = getIntent().getStringExtra("extra_path");
        // PlayerState.currentPath holds this path only while the activity lives; onDestroy sets it
        // back to an empty string.
        PlayerState.currentPath = path;
        playerView = findViewById(R.id.playerView);
        player = new SimpleExoPlayer.Builder(this)
                .build();
        playerView.setPlayer(player);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(path));
        // The item is set before prepare so the player has something to load, and play starts
        // playback as soon as it is ready.
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is dropped and the path reset first. Temp files are then cleared on the thread
        // pool, off the main thread.
        player.release();
        player = null;
        PlayerState.currentPath = "";
        ThreadPoolOperator.get().excute(new Runnable() {
            @Override
            public void run() {
                FileUtil.clearTempFiles();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only when isPlaying() reports true. onResume restarts play only when it reports false.
        if(player!=null&& player.isPlaying()){
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(player!=null&& !player.isPlaying()){
            player.play();
        }
    }
}
