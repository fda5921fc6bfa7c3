/*
 * Draws a round placeholder avatar: a filled circle in a colour taken from the text's hash, with
 * the text's initials in white at its centre. The constructor computes the colour, initials,
 * paints and intrinsic size once, and draw() only paints with those values, so different text
 * needs a new drawable.
 */
package com.app.lgt.friends;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.lib.logger.Logger;

public class AvatarDefaultDrawable extends Drawable {
    private int color;
    private Paint mPaint;
    private Paint textPaint;

    private int mIntrinsicWidth;
    private int mIntrinsicHeight;

    private String mText = "";
    private float textSize;
    private int size;

    private Resources resources;

    public AvatarDefaultDrawable(final Resources res, CharSequence text) {

        resources = res;

        // Background colour derived from the text, so the same name always gets the same colour
        String c = String.format("#FF%06X", (0xcccccc & text.hashCode()));

        Logger.v("AvatarDefaultDrawable",c,false);

        // Masking with 0xcccccc keeps the value non-negative and caps red, green and blue at 0xCC
        // each; the leading FF makes the colour opaque.
        color = Color.parseColor(c);

        // Initials: first letter of every word
        String[] s = text.toString().split(" ");
        if(s!=null) {
            for(String k : s) {
                // Runs of spaces give empty pieces from split, which are skipped: "ann  lee"
                // yields "AL", and empty text leaves mText empty.
                if(k!=null && !k.isEmpty())
                    mText+=k.substring(0, 1).toUpperCase();
            }
        }else
            mText = text.toString().toUpperCase().substring(0, 1);

        // One initial gets 40 sp; zero, two or more get 37 sp.
        if(mText.length()==1)   size = 40;
        else size = 37;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setTextAlign(Paint.Align.CENTER );

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, res.getDisplayMetrics());
        mPaint.setTextSize(textSize);
        textPaint.setTextSize(textSize);
        // Width is the initials' width at full size plus 10 px; height is the font's line spacing.
        mIntrinsicWidth = (int) textPaint.measureText(mText, 0, mText.length()) +10;
        mIntrinsicHeight = textPaint.getFontMetricsInt(null);

    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        mPaint.setColor(color);
        Rect r = new Rect();
        // The radius is half the larger intrinsic dimension, so the circle does not grow or shrink
        // with the bounds.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.max(mIntrinsicHeight/2, mIntrinsicWidth/2), mPaint);
        textPaint.setTextSize(textSize/2);
        textPaint.getTextBounds(mText, 0, mText.length(), r);
        // Text is drawn at half textSize, with the baseline lowered by size/2 raw pixels (20 for
        // one initial, 18 otherwise), not converted from sp.
        canvas.drawText(mText, 0, mText.length(), bounds.centerX(), bounds.centerY() + (size/2), textPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }
}
