/*
 * Preview view that asks the assigned OverlayRenderer to draw onto an offscreen bitmap the size of
 * the view. That bitmap is then copied to the screen.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import app.render.overlay.OverlayRenderer;

/**
 * 符号预览：把符号的示例（线、面、点）画在本控件大小的画布上。
 */
public class RenderTestView extends View {

    /**
     * Null until setiSymbol is called. While null, nothing is drawn.
     */
    private OverlayRenderer symbol;
    /**
     * Kept between draws and recreated only when the view size no longer matches.
     */
    private Bitmap buffer;

    public RenderTestView(Context context) {
        super(context);
    }

    public RenderTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setiSymbol(OverlayRenderer symbol) {
        this.symbol = symbol;
        // Requests a redraw so the new symbol appears.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap.createBitmap rejects zero sizes, so nothing is drawn before layout gives the view
        // a size.
        if (symbol == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // 符号按画布大小画示例，所以先画到与控件同样大小的位图上
        if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Clears the previous preview so an old symbol does not show through the new one.
        buffer.eraseColor(Color.TRANSPARENT);
        symbol.drawOverlay(new Canvas(buffer));
        canvas.drawBitmap(buffer, 0, 0, null);
    }
}
