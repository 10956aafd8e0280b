package com.prilelix.effect;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import b00li.util.Logger;

public
class GravityCompoundDrawable extends Drawable {
    private final Drawable mDrawable;

    public
    GravityCompoundDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public
    int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public
    int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public
    void draw(Canvas canvas) {
        //half of the canvas and drawable heights
        int height = canvas.getHeight() / 2;
        // Half heights of the canvas and drawable. For example, a canvas 100 high and a drawable
        // 20 high give translate(0, -40), which lifts the drawable's drawing up by 40 pixels.
        int dHeight = mDrawable.getIntrinsicHeight() / 2;

        // The shift is undone by restore(), so later drawing on the same canvas is not moved.
        canvas.save();
        //make draw operations relative to this new top
        canvas.translate(0, -height + dHeight);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public
    void setAlpha(int alpha) {
        Logger.log(Log.VERBOSE, "setAlpha:" + alpha);
    }

    @Override
    public
    void setColorFilter(ColorFilter colorFilter) {
        Logger.log(Log.VERBOSE, "setColorFilter:" + colorFilter);
    }

    @Override
    public
    int getOpacity() {
        // Never opaque: the wrapped drawable may have transparent parts, and it is drawn shifted.
        return PixelFormat.TRANSLUCENT;
    }
}
