/*
 * Shows the sounds, pictures and videos attached to one issue, each in its own horizontal strip.
 * The issue id comes from the launching intent's "id" extra, and the issue, its publication and
 * its media are read from the read-only repository. Each non-empty list gets an adapter and a
 * click listener, and each empty list hides its section. Tapping a sound plays a local file
 * through one shared MediaPlayer. Tapping a picture or video starts GalleryActivity or
 * VideoActivity with the publication code, edition and item ids. The player is created at the end
 * of onCreate and is paused, stopped or released by the lifecycle callbacks below.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.MediaPicAdapter;
import com.maven.mavenflip.adapter.MediaSoundAdapter;
import com.maven.mavenflip.adapter.MediaVideoAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Media;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaActivity extends MavenFlipBaseActivity {
    /**
     * One player shared by every sound tap. It is assigned at the end of onCreate and released in
     * onDestroy.
     */
    public MediaPlayer mp;
    private Media media;
    private HorizontalListView  gridPics;
    private HorizontalListView  gridVideos;
    private HorizontalListView  gridSounds;
    private ListView listView;
    private Issue issue;

    private Publish publish;
    private int id_issue;

    public void setIndex(long pageId){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        viewBackground = findViewById(R.id.linearLayout);
        Bundle extras = getIntent().getExtras();
        // The extras are used without a null check, so the launching intent must carry them; a
        // missing "id" key gives 0.
        id_issue      = extras.getInt("id");

        Repository datasource = App.getDatasourcereadonly();
        issue                 = datasource.getIssue(id_issue);
        // getIdPublish is called on the result at once, so the issue id must exist in the
        // repository.
        publish               = datasource.getPublish(issue.getIdPublish());
        media                 = datasource.getMedias(id_issue);

        gridVideos = (HorizontalListView)findViewById(R.id.gridVideos);
        gridSounds = (HorizontalListView)findViewById(R.id.gridSounds);
        gridPics   = (HorizontalListView)findViewById(R.id.gridPics);

        // The cast requires getSounds to return an ArrayList; the same holds for the picture and
        // video lists below.
        ArrayList<Sound> sounds = (ArrayList<Sound>) media.getSounds();
        if (sounds.size()>0) {
            MediaSoundAdapter adapter = new MediaSoundAdapter(this, sounds, publish.getCd(), issue.getEd());
            gridSounds.setAdapter(adapter);
            gridSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    Sound sound = (Sound)a.getItemAtPosition(position);
                    // Sound files live under the app's files directory as <cd>/<ed>/s/<dbId>; for
                    // example, dbId 7 resolves to filesDir/<cd>/<ed>/s/7. If the file does not
                    // exist, the tap does nothing.
                    String soundfile = getFilesDir()+"/"+publish.getCd()+"/"+issue.getEd()+"/s/"+sound.getDbId();
                    File fso = new File(soundfile);
                    if (fso.exists()) {
                        try {
                            // A tap toggles playback. When idle, the player is reset, which is
                            // needed because a stopped or completed player cannot take a new data
                            // source; it is then loaded and started. When something is playing,
                            // any tap stops it, even a tap on a different sound, and a further tap
                            // is needed to start that sound.
                            if (!mp.isPlaying()) {
                                mp.reset();
                                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mp.setDataSource(soundfile);
                                // prepare() is synchronous, so the file is loaded on the UI thread
                                // before start().
                                mp.prepare();
                                mp.start();
                            } else {
                                mp.stop();
                            }
                        } catch (IOException e) {
                            // A failed load is only printed; the tap has no other effect.
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            LinearLayout viewSound = (LinearLayout)findViewById(R.id.viewSound);
            // With no sounds, the whole sound section is hidden, not just the strip.
            viewSound.setVisibility(View.GONE);
        }

        ArrayList<Pic> pics = (ArrayList<Pic>) media.getPics();
        if (pics.size()>0) {
            MediaPicAdapter adapterPic = new MediaPicAdapter(this, pics, publish.getCd(), issue.getEd());
            gridPics.setAdapter(adapterPic);
            gridPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    Pic pic = (Pic) a.getItemAtPosition(position);
                    int id_gallery = pic.getIdGallery();
                    // GalleryActivity receives the gallery id, publication code, edition and the
                    // tapped picture's id, so it can open at that picture.
                    Intent i = new Intent(MediaActivity.this, GalleryActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id_gallery", id_gallery);
                    b.putString("cd", publish.getCd());
                    b.putString("ed", issue.getEd());
                    b.putInt("pic_id", pic.getDbId());
                    i.putExtras(b);
                    startActivity(i);
                }
            });
        } else {
            LinearLayout viewPics = (LinearLayout)findViewById(R.id.viewPics);
            viewPics.setVisibility(View.GONE);
        }

        ArrayList<Video> videos = (ArrayList<Video>) media.getVideos();
        if (videos.size()>0) {
            MediaVideoAdapter adapterVideo = new MediaVideoAdapter(this, videos, publish.getCd(), issue.getEd());
            gridVideos.setAdapter(adapterVideo);
            gridVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    Video video = (Video) a.getItemAtPosition(position);
                    // VideoActivity gets both local identifiers (dbId, cd, ed) and the remote ones
                    // (video_id, online flag, href).
                    Intent i = new Intent(MediaActivity.this, VideoActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id_video", video.getDbId());
                    b.putString("cd", publish.getCd());
                    b.putString("ed", issue.getEd());
                    b.putString("video_id", video.getVideo_id());
                    b.putInt("online", video.getOnline());
                    b.putString("href", video.getHref());
                    i.putExtras(b);
                    startActivity(i);
                }
            });
        } else {
            LinearLayout viewVideos = (LinearLayout)findViewById(R.id.viewVideos);
            viewVideos.setVisibility(View.GONE);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The listeners above read mp only when tapped, after onCreate has returned, so creating
        // the player here is in time for them.
        mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The parameter shadows the field but is the same player. Stopping and resetting
                // it leaves it idle, so the next tap sees isPlaying() false and takes the
                // reset-and-load branch.
                mp.stop();
                mp.reset();
            }
        });
    }
    @Override
    protected void onPause() {
        // The player is only paused, not released. After coming back, isPlaying() is false, so the
        // next tap resets the player and starts the chosen sound from its beginning.
        if (mp.isPlaying()) {
            mp.pause();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        if (mp.isPlaying()) {
            mp.pause();
        }
        // After release the player cannot be used again, so any further tap would fail. It is
        // released last in the activity's life.
        mp.release();
        super.onDestroy();
    }
    @Override
    public void finish() {
        // Playback is stopped only when the sound strip received an adapter, that is, when the
        // issue has at least one sound.
        if (gridSounds!=null && gridSounds.getAdapter()!=null) {
            if (mp!=null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            }
        }
        super.finish();
    }


}
