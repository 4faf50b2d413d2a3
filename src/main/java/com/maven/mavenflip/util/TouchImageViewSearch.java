/*
 * Shows a page image loaded from app storage, with zoom and pan from PhotoView, and after each
 * draw fills one translucent rectangle over the search hit passed to setTextItemSearch. The hit's
 * coordinates are in the search data's page size. onDraw divides them by the ratio of that width
 * to the loaded drawable's width, then maps the result through the current image matrix, so the
 * mark stays aligned while zooming or panning.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.TextItemSearch;
import com.squareup.picasso.Picasso;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * Image view that marks the region of a search hit on the page.
 */

public class TouchImageViewSearch extends PhotoView {
    private Matrix matrix;

    private float saveScale = 1f;
    private float factor;

    static final int CLICK = 3;
    PointF start = new PointF();
    private boolean layer = true;
    private Context context;
    TextItemSearch textItemSearch;

    public TouchImageViewSearch(Context context) {
        super(context);
        this.context = context;
    }

    public TouchImageViewSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TouchImageViewSearch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setTextItemSearch(TextItemSearch textItemSearch){
        this.textItemSearch  = textItemSearch;

        String cd = textItemSearch.getCd();
        String ed = textItemSearch.getEd();
        int pageId = textItemSearch.getPageid();

        // The image path is filesDir/cd/ed/ followed by the page id and BIG; for example, page 7
        // gives .../cd/ed/7BIG.
        String caminhoArquivoDisco =context.getFilesDir()+"/"+cd+"/"+ed+"/";
        caminhoArquivoDisco += pageId + "BIG";

        File file = new File(caminhoArquivoDisco);
        ImageView mImageView =(ImageView) findViewById(R.id.imageView);
        Picasso.with(context).load(file).into(mImageView);
    }

    public TextItemSearch getTextItemSearch(){
        return textItemSearch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setTextItemSearch has supplied a hit.
        if(textItemSearch!=null  && layer){
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            p.setStrokeWidth(2);
            p.setAlpha(10);
            RectF rectF = new RectF();

            // Ratio between the page size of the search data and the loaded image
            if(this.getDrawable()!=null){
                // For example, pagew 2000 with a 1000-pixel-wide drawable gives factor 2, so a hit
                // at x 600 lands at 300 in drawable pixels. With no drawable yet, factor is 1 and
                // the coordinates are used unchanged.
                factor = (float) textItemSearch.getPagew() / this.getDrawable().getIntrinsicWidth();
            }else{
                factor = 1;
            }

            saveScale=getScale();
            // The image matrix carries PhotoView's current zoom and pan, so the mark is recomputed
            // on every draw.
            matrix=getImageMatrix();

            /**
             *  PaintStyle.FILL:FLOOD INSIDE BORDER
             */
            p.setColor(context.getResources().getColor(R.color.mark_color));

            float[] touchPoint = {textItemSearch.getX()/factor, textItemSearch.getY()/factor};
            matrix.mapPoints(touchPoint);
            // The rectangle that getRectF returns for this factor is in drawable pixels; mapRect
            // converts it to view coordinates before it is filled.
            matrix.mapRect(rectF,  textItemSearch.getRectF(factor));
            canvas.drawRect(rectF, p);
        }
    }

    /*state of image view*/
    public void constructTouch() {
        // Only makes the view clickable; no other touch state is set up.
        super.setClickable(true);
    }

}
