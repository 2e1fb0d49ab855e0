/*
 * View that, once start() is called, redraws itself every interval milliseconds. On each draw it
 * has the application's geo map paint its info panel for the map's current viewport onto this
 * view's canvas. The refresh runnable is driven by a Handler bound to the looper of the thread
 * that creates the view.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.error.SafeTask;

public class DebugView extends View {
    private int interval = 500;
    Handler handler = new Handler();

    /**
     * Each run re-posts itself before invalidating, so once started the refresh repeats with no
     * end.
     */
    SafeTask refreshTask = new SafeTask(getContext()) {

        @Override
        public void performTask(Context context) throws Exception {
            try {
                handler.postDelayed(this, interval);
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public DebugView(Context context) {
        super(context);
    }

    public DebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MapzoneApplication.getInstance().getGeoMap().drawInfoPanel(canvas, MapzoneApplication.getInstance().getGeoMap().getViewport());
        super.onDraw(canvas);
    }

    public void start() {
        setVisibility(View.VISIBLE);
        handler.postDelayed(refreshTask, interval);
    }
}
