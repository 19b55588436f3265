/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView, which no registry here serves: an
 * ImageView that hands pinch and double-tap zoom and photo taps on to the served
 * io.getstream:photoview (its PhotoViewAttacher), with only the members that the project calls.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import io.getstream.photoview.PhotoViewAttacher;

public class PhotoView extends AppCompatImageView {

    /** Called with the tap's position relative to the photo, each coordinate from 0 to 1. */
    public interface OnPhotoTapListener {
        void onPhotoTap(ImageView view, float x, float y);
    }

    private final PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
        super.setScaleType(ScaleType.MATRIX);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(new io.getstream.photoview.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                listener.onPhotoTap(view, x, y);
            }
        });
    }

    /**
     * Unlike the library's PhotoView, this class does not override setImageURI or setScaleType.
     * Those calls go straight to ImageView, so the attacher is neither updated nor given the scale
     * type.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The attacher is null while the ImageView constructor sets the layout's image.
        if (attacher != null) attacher.update();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) attacher.update();
    }
}
