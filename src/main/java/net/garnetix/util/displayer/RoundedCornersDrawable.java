package net.garnetix.util.displayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to cover its bounds (centre crop), clipped to a rectangle whose corners
 * have the given radii. Used by the rounded displayers of this package.
 */
class RoundedCornersDrawable extends Drawable {

    private final Bitmap bitmap;
    private final float[] radii;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    private final Path path = new Path();

    /**
     * @param radii eight values, an x and a y radius for each corner clockwise from the top left
     */
    RoundedCornersDrawable(Bitmap bitmap, float[] radii) {
        this.bitmap = bitmap;
        this.radii = radii;
        // CLAMP never shows: the scale set in onBoundsChange makes the bitmap cover the bounds.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        RectF rect = new RectF(bounds);
        // Example: 100x100 bounds and a 200x100 bitmap give scale 1 and a shift of -50 px in x,
        // showing the middle.
        float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(rect.left + (rect.width() - bitmap.getWidth() * scale) / 2f,
                rect.top + (rect.height() - bitmap.getHeight() * scale) / 2f);
        shader.setLocalMatrix(matrix);
        path.reset();
        // Rebuilt on each bounds change; before bounds are set the path is empty and draw paints
        // nothing. addRoundRect throws for fewer than eight radii.
        path.addRoundRect(rect, radii, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels, whatever the bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }
}
