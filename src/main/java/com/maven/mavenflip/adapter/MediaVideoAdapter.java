/*
 * Fills a list of video cells from a list of Video models, each with a page label and a thumbnail.
 * Where the thumbnail comes from depends on the video. Local videos (online == 0) are read from a
 * folder under the app's files directory, built from the two folder names given at construction.
 * YouTube links get a remote still image through Picasso. Other entries with online == 1 get a
 * bundled placeholder. Any other entry has its href read directly by the platform's thumbnail
 * extractor. Cells are recycled, so each call resets the title texts and sets the image.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Video;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MediaVideoAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Video> videos;
    /**
     * First and second folder segments of the local video path; see the path built in getView.
     */
    private String folderCd;
    private String folderEd;

    public MediaVideoAdapter(Context context, ArrayList<Video> videos, String folderCd, String folderEd) {
        ctx = context;
        this.videos = videos;
        this.folderCd = folderCd;
        this.folderEd = folderEd;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Video actual = videos.get(position);

        // A null convertView means no cell is free to reuse, so a fresh one is inflated; otherwise
        // the old cell's contents are overwritten below.
        if (convertView == null) {                     // inflate new view

            LayoutInflater inflater = LayoutInflater.from(ctx);
            convertView = inflater.inflate(R.layout.view_media_video, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.titleGallery)).setText("");
        ((TextView) convertView.findViewById(R.id.title)).setText("");

        ((TextView) convertView.findViewById(R.id.page)).setText(ctx.getResources().getText(R.string.page) + " " + actual.getNrPage());


        ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
        // A recycled cell drops the remote thumbnail it was still loading.
        Picasso.with(ctx).cancelRequest(mImageView);
        if(actual.getOnline()==0){
            // For example, folderCd "A", folderEd "B" and dbId 7 give <filesDir>/A/B/v/7.
            String path = ctx.getFilesDir() + "/" + folderCd + "/" + folderEd + "/v/" + actual.getDbId();
            File file = new File(path);

            // A full-screen size thumbnail; the result can be null when the file is missing
            // or unreadable, which leaves the view empty.
            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            mImageView.setImageBitmap(bMap);
        }else{
            // The href check comes before the online == 1 check, so a YouTube href gets the remote
            // still image whatever its online value.
            if(actual.getHref().contains(".youtube.")){
                // The still image's address is built from the video id alone.
                Picasso.with(ctx)
                     .load("http://img.youtube.com/vi/"+actual.getVideo_id()+"/1.jpg")
                     .into(mImageView);

            }else if(actual.getOnline()==1){
                Picasso.with(ctx)
                        .load(R.drawable.thumb_video)
                        .into(mImageView);

            }else{
                // Any online value other than 0 or 1, on a non-YouTube href, reaches this branch,
                // where the href itself is handed to the thumbnail extractor.
                Bitmap bMap = ThumbnailUtils.createVideoThumbnail(actual.getHref(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                mImageView.setImageBitmap(bMap);
            }
        }

        return convertView;
    }
}
