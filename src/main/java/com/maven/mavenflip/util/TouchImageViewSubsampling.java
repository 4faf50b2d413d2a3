/*
 * Draws a page image with deep zoom from SubsamplingScaleImageView. On each draw it outlines every
 * gallery, video, sound and link area of up to two pages (page and page2) laid side by side, with
 * a small icon in each area's top-left corner. Areas are given in source image coordinates and
 * converted with sourceToViewRect, so the outlines follow zoom and pan. setLayer toggles the
 * overlay and redraws, while setPage and setPage2 only store the pages. Fallback icons are read
 * from the hosting ViewActivity, so the view's context must be that activity, and a registered
 * listener is told about the first page when the image is ready.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.maven.mavenflip.R;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

/**
 * Subsampling image view that draws the galleries, videos, sounds and links
 * of one or two pages over the image.
 */

public class TouchImageViewSubsampling extends SubsamplingScaleImageView {

    static final int CLICK = 3;
    /**
     * When false, onDraw skips every overlay and shows only the image.
     */
    private boolean layer = true;
    private Context context;
    /**
     * Left page of the spread; its width also shifts page2's areas.
     */
    private Page page;
    private Page page2;
    /**
     * Optional callback, null until setImagereadyListener is called; onImageReady checks for null
     * before using it.
     */
    private OnImageReadyListener mListener;

    public TouchImageViewSubsampling(Context context) {
        super(context);
        this.context = context;
        mListener = null;
    }

    public TouchImageViewSubsampling(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int offsetW = 0;

        // The second page is drawn shifted by the width of the first one
        for (int i = 0; i < 2; i++) {
            Page p;
            if (i == 0) {
                p = this.page;
                offsetW = 0;
            } else {
                // On pass 1, offsetW becomes the first page's width; for example, a 1200-wide
                // first page passes 1200 to page2's getRectF calls. If page is null, offsetW stays
                // 0.
                if (this.page != null) {
                    offsetW = this.page.getWidth();
                }
                p = this.page2;
            }

            // A null page or a hidden layer skips only this pass; the other page is still
            // considered.
            if (p != null && this.layer) {
                // The outer try catches a failure for the whole page, such as a null list. It logs
                // the error, and the loop moves on to the next page.
                try {
                    // An ad page has no overlays; the other page of the spread still gets its own.
                    if (p.isAdVirtualPage()) {
                        continue;
                    }

                    // One stroke-only, anti-aliased paint in link_border_color outlines every area
                    // type on this page.
                    Paint rectPaint = new Paint();
                    rectPaint.setAntiAlias(true);
                    rectPaint.setStrokeWidth(2);
                    RectF rectF = new RectF();
                    rectPaint.setStyle(Paint.Style.STROKE);

                    rectPaint.setColor(context.getResources().getColor(R.color.link_border_color));

                    for (Gallery g : p.getGalleries()) {
                        try {
                            // Each area has its own try, so one bad entry is logged and skipped
                            // while the rest are still drawn.
                            rectF = this.sourceToViewRect(g.getRectF(1, offsetW));
                            canvas.drawRect(rectF, rectPaint);

                            // The icon square is 50 view pixels, shrunk to the area's height when
                            // that is shorter. For example, a 30-pixel-tall area gets a 30x30 icon
                            // at its top-left corner.
                            int diametro = 50;
                            if (rectF.height() < diametro) {
                                diametro = (int) rectF.height();
                            }
                            RectF lateral = new RectF(rectF.left, rectF.top, (rectF.left + diametro), (rectF.top + diametro));


                            // An empty icon name uses the activity's built-in gallery button.
                            // Otherwise the custom icon is decoded from cd/ed/icong/ under
                            // filesDir, using the icon string's hashCode as the file name; a
                            // missing or undecodable file makes decodeFile return null, so no icon
                            // is drawn.
                            if (g.getIcon().isEmpty()) {
                                canvas.drawBitmap(((ViewActivity) this.context).btGaleria, null, lateral, new Paint());
                            } else {
                                Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + p.getCd() + "/" + p.getEd() + "/icong/" + g.getIcon().hashCode());
                                if (temp != null) {
                                    canvas.drawBitmap(temp, null, lateral, new Paint());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar galeria na pagina");
                        }
                    }

                    for (Video v : p.getVideos()) {
                        try {
                            rectF = this.sourceToViewRect(v.getRectF(1, offsetW));
                            // A video is drawn only when the converted rectangle is non-null.
                            if(rectF!=null) {

                                canvas.drawRect(rectF, rectPaint);

                                int diametro = 50;
                                if (rectF.height() < diametro) {
                                    diametro = (int) rectF.height();
                                }
                                RectF lateral = new RectF(rectF.left, rectF.top, (rectF.left + diametro), (rectF.top + diametro));

                                if (v.getIcon().isEmpty()) {
                                    canvas.drawBitmap(((ViewActivity) this.context).btPlay, null, lateral, new Paint());
                                } else {
                                    // Same icon lookup as for galleries, with the iconv folder.
                                    Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + p.getCd() + "/" + p.getEd() + "/iconv/" + v.getIcon().hashCode());
                                    if (temp != null) {
                                        canvas.drawBitmap(temp, null, lateral, new Paint());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar videos na pagina");
                        }
                    }

                    for (Sound s : p.getSounds()) {
                        try {
                            rectF = this.sourceToViewRect(s.getRectF(1, offsetW));

                            canvas.drawRect(rectF, rectPaint);

                            int diametro = 50;
                            if (rectF.height() < diametro) {
                                diametro = (int) rectF.height();
                            }
                            RectF lateral = new RectF(rectF.left, rectF.top, (rectF.left + diametro), (rectF.top + diametro));

                            if (s.getIcon().isEmpty()) {
                                canvas.drawBitmap(((ViewActivity) this.context).btAudio, null, lateral, new Paint());
                            } else {
                                // Same icon lookup as for galleries, with the icons folder.
                                Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + p.getCd() + "/" + p.getEd() + "/icons/" + s.getIcon().hashCode());
                                if (temp != null) {
                                    canvas.drawBitmap(temp, null, lateral, new Paint());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar sons na pagina");
                        }
                    }

                    for (Link l : p.getLinks()) {
                        try {
                            rectF = this.sourceToViewRect(l.getRectF(1, offsetW));
                            // A link is drawn only when the converted rectangle is non-null.
                            if(rectF!=null) {

                                canvas.drawRect(rectF, rectPaint);

                                int diametro = 50;
                                if (rectF.height() < diametro) {
                                    diametro = (int) rectF.height();
                                }

                                RectF lateral = new RectF(rectF.left, rectF.top, (rectF.left + diametro), (rectF.top + diametro));

                                if (l.getIcon().isEmpty()) {
                                    // For a link without a custom icon, type V uses the see-more
                                    // button. Any other type uses the link button, unless the
                                    // iconLink string resource reads false in any letter case;
                                    // then only the outline is drawn.
                                    if (l.getType() != null && l.getType().equals("V")) {
                                        canvas.drawBitmap(((ViewActivity) this.context).btVejaMais, null, lateral, new Paint());
                                    } else if (!this.getResources().getString(R.string.iconLink).equalsIgnoreCase("false")) {
                                        canvas.drawBitmap(((ViewActivity) this.context).btLink, null, lateral, new Paint());
                                    }
                                } else {
                                    // This inner try only logs the failing icon path, so the
                                    // outline already drawn stays and the link loop continues.
                                    try {
                                        Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + p.getCd() + "/" + p.getEd() + "/iconl/" + l.getIcon().hashCode());
                                        if (temp != null) {
                                            canvas.drawBitmap(temp, null, lateral, new Paint());
                                        }

                                    } catch (Exception e) {
                                        Log.e("ICON COM ERRO", context.getFilesDir() + "/" + p.getCd() + "/" + p.getEd() + "/iconl/" + l.getIcon().hashCode());
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar links na pagina");
                        }
                    }
                } catch (Exception e) {
                    // getMessage may be null, so Log.e is called only when there is a message; the
                    // stack trace is printed either way.
                    if (e.getMessage() != null)
                        Log.e("Erro", e.getMessage());
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    public boolean isLayer() {
        return layer;
    }

    public void setLayer(boolean layer) {
        this.layer = layer;
        // invalidate schedules onDraw, so the overlay appears or disappears right away.
        invalidate();
    }

    public Page getPage2() {
        return page2;
    }

    public void setPage2(Page page2) {
        // No redraw is requested here; page2's areas appear at the next draw.
        this.page2 = page2;
    }

    @Override
    protected void onImageReady() {
        // Runs after the base class has handled readiness. The listener receives the first page
        // only, never page2.
        super.onImageReady();

        if (this.mListener != null) {
            this.mListener.onImageReady(this.getPage());
        }
    }

    public void setImagereadyListener(OnImageReadyListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Implemented by callers that need to know when the image for a page has finished loading.
     */
    public interface OnImageReadyListener {
        public void onImageReady(Page page);
    }
}
