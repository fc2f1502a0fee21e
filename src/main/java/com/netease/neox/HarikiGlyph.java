/*
 * Draws one of twelve fixed line icons, chosen once at construction, on a 24-unit grid. onDraw
 * scales that grid evenly to the smaller side of the view and centres it along the longer side.
 * Each draw rebuilds one reusable Path for the chosen kind and strokes it with round caps and
 * joins. setColor only recolours the shared Paint and asks for a redraw.
 */
package com.netease.neox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

// Line-icon glyph drawn as a path on a 24x24 grid, scaled to fit the view.

final class HarikiGlyph extends View {
    /**
     * Icon kind codes passed to the constructor; any other value falls through to the INFO circle
     * in onDraw.
     */
    static final int HOME = 1, USER = 2, GEM = 3, GEAR = 4, PLAY = 5,
            REFRESH = 6, LOGOUT = 7, PLUS = 8, COINS = 9, SHIELD = 10,
            PHONE = 11, INFO = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF oval = new RectF();
    /**
     * Fixed for the view's lifetime, so an instance always draws the same icon.
     */
    private final int kind;

    HarikiGlyph(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    void setColor(int c) {
        paint.setColor(c);
        // Changing the Paint alone does not repaint the view; invalidate schedules onDraw with the
        // new colour.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Grid unit in pixels, taken from the smaller side: a 48x36 view gives u = 1.5, so the
        // grid covers 36x36 and is shifted right by (48 - 36) / 2 = 6 and down by 0.
        float u = Math.min(getWidth(), getHeight()) / 24f;
        // A view with zero width or height gives u = 0; returning here avoids scaling the canvas
        // to nothing.
        if (u <= 0f) {
            return;
        }
        canvas.save();
        canvas.translate((getWidth() - u * 24f) / 2f, (getHeight() - u * 24f) / 2f);
        canvas.scale(u, u);
        // Set in grid units, so after scaling a width of 2 becomes 2u pixels, which is 3 px in the
        // example above.
        paint.setStrokeWidth(2f);
        // PLAY switches the paint to fill-and-stroke; resetting the style here makes every draw
        // start from a plain stroke.
        paint.setStyle(Paint.Style.STROKE);
        // The Path is a reused field; without this reset each frame would add its shapes on top of
        // the previous ones.
        path.reset();
        switch (kind) {
            case HOME:
                path.moveTo(3, 10.5f); path.lineTo(12, 3); path.lineTo(21, 10.5f);
                path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(19, 21); path.lineTo(19, 9);
                path.moveTo(10, 21); path.lineTo(10, 15); path.lineTo(14, 15); path.lineTo(14, 21);
                break;
            case USER:
                path.addCircle(12, 8, 4, Path.Direction.CW);
                path.moveTo(4, 21); path.cubicTo(4, 16.5f, 7.5f, 14, 12, 14);
                path.cubicTo(16.5f, 14, 20, 16.5f, 20, 21);
                break;
            case GEM:
                path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(22, 9); path.lineTo(12, 21);
                path.lineTo(2, 9); path.close();
                path.moveTo(2, 9); path.lineTo(22, 9);
                path.moveTo(10, 3); path.lineTo(8, 9); path.lineTo(12, 21);
                path.lineTo(16, 9); path.lineTo(14, 3);
                break;
            case GEAR:
                path.addCircle(12, 12, 3, Path.Direction.CW);
                path.addCircle(12, 12, 7, Path.Direction.CW);
                // Eight spokes 45 degrees apart run from the outer ring at radius 7 out to radius
                // 10; i = 0 gives the segment (19,12) to (22,12).
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    path.moveTo((float) (12 + 7 * Math.cos(a)), (float) (12 + 7 * Math.sin(a)));
                    path.lineTo((float) (12 + 10 * Math.cos(a)), (float) (12 + 10 * Math.sin(a)));
                }
                break;
            case PLAY:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                path.moveTo(7, 4); path.lineTo(20, 12); path.lineTo(7, 20); path.close();
                break;
            case REFRESH:
                oval.set(4, 4, 20, 20);
                // Starts at -60 degrees and sweeps 290, leaving a 70-degree gap at the top of the
                // circle near the arrow head drawn next.
                path.addArc(oval, -60, 290);
                path.moveTo(19, 3); path.lineTo(19, 8.5f); path.lineTo(13.5f, 8.5f);
                break;
            case LOGOUT:
                path.moveTo(9, 21); path.lineTo(5, 21); path.lineTo(5, 3); path.lineTo(9, 3);
                path.moveTo(16, 17); path.lineTo(21, 12); path.lineTo(16, 7);
                path.moveTo(21, 12); path.lineTo(9, 12);
                break;
            case PLUS:
                path.moveTo(12, 5); path.lineTo(12, 19); path.moveTo(5, 12); path.lineTo(19, 12);
                break;
            case COINS:
                path.addCircle(9, 9, 6, Path.Direction.CW);
                oval.set(9, 9, 21, 21);
                path.addArc(oval, -100, 280);
                break;
            case SHIELD:
                path.moveTo(12, 2.5f); path.lineTo(20, 5.5f); path.lineTo(20, 12);
                path.cubicTo(20, 17, 16.5f, 20, 12, 21.5f);
                path.cubicTo(7.5f, 20, 4, 17, 4, 12); path.lineTo(4, 5.5f); path.close();
                // The second segment is only 0.2 long; with round caps it shows as a dot below the
                // vertical bar.
                path.moveTo(12, 8); path.lineTo(12, 12.5f); path.moveTo(12, 16); path.lineTo(12, 16.2f);
                break;
            case PHONE:
                oval.set(6, 2, 18, 22);
                path.addRoundRect(oval, 2.5f, 2.5f, Path.Direction.CW);
                path.moveTo(11, 18); path.lineTo(13, 18);
                break;
            case INFO:
            // Unknown kind codes also land here and draw this icon.
            default:
                path.addCircle(12, 12, 9, Path.Direction.CW);
                path.moveTo(12, 11); path.lineTo(12, 16); path.moveTo(12, 8); path.lineTo(12, 8.2f);
                break;
        }
        canvas.drawPath(path, paint);
        // Undoes the translate and scale so later drawing on the same canvas is unaffected.
        canvas.restore();
    }
}
