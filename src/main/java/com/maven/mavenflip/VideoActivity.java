/*
 * Plays one video in a VideoView with a MediaController attached. The source is either a local
 * file under the app's files directory, built from the "cd", "ed" and "id_video" extras, or the
 * "href" URL when the "online" extra is non-zero. A separate MediaPlayer is created in onCreate
 * and released in onDestroy.
 */
package com.maven.mavenflip;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.File;

public class VideoActivity extends MavenFlipBaseActivity {

    private VideoView videoView;
    private String src;
    private int id_video;
    private MediaPlayer player;
    private String cd;
    private String ed;
    SurfaceView surfaceViewFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras() returning null would throw
        // here. A missing int extra reads as 0.
        id_video = extras.getInt("id_video");
        cd = extras.getString("cd");
        ed = extras.getString("ed");

        surfaceViewFrame = (SurfaceView) findViewById(R.id.surfaceViewFrame);
        videoView = (VideoView) findViewById(R.id.videoView);

        // Create media player
        player = new MediaPlayer();
        // Create a new media controller
        MediaController mc = new MediaController(this);
        videoView.setMediaController(mc);

        // For example, cd "A", ed "3" and id_video 12 give filesDir + "/A/3/v/12".
        String path = getApplicationContext().getFilesDir() + "/" + cd + "/" + ed + "/v/" + id_video;
        File file = new File(path);

        // An "online" value of 0, or no such extra, plays the local file; any other value parses
        // the "href" string as the URI.
        videoView.setVideoURI(extras.getInt("online") == 0 ? Uri.fromFile(file) : Uri.parse(extras.getString("href")));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // Frees the MediaPlayer made in onCreate before the activity is torn down.
        player.release();
        super.onDestroy();
    }

}
