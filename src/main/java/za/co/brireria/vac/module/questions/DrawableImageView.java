package za.co.brireria.vac.module.questions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user marks with a finger. The marks are drawn over the loaded bitmap, so the
 * drawing cache holds the image with its marks.
 */
public class DrawableImageView extends AppCompatImageView {

    /**
     * One path holds every stroke, and only clearDrawing resets it.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint();
    private boolean marked = false;

    public DrawableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is in pixels, so marks look thinner on denser screens.
        paint.setStrokeWidth(8f);
    }

    /** Shows the bitmap to mark, with no marks yet. */
    public void setupDrawing(Bitmap bitmap) {
        setImageBitmap(bitmap);
        // Drops earlier marks so they are not drawn over the new image.
        clearDrawing();
    }

    public void clearDrawing() {
        path.reset();
        marked = false;
        invalidate();
    }

    /** True once something has been drawn. */
    public boolean getMarkingStatus() {
        return marked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw so the marks sit on top of the bitmap.
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions, such as a second finger or a cancel, fall to default and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a stroke does not set marked. The matching ACTION_UP does, so even a
                // tap counts as a mark.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                marked = true;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
