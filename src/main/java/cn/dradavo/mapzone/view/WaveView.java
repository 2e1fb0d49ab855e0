/*
 * Animates a filled wave that rises from the bottom of the view, with a percentage label showing
 * how far it has risen. A Timer fires every 10 ms and posts to the Handler, which moves the
 * control points right, lifts the water level and invalidates. onDraw then turns the points into a
 * closed path of quadratic curves. Geometry is fixed on the first onMeasure, so later size changes
 * are not picked up. Detaching cancels the timer and clears queued messages.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WaveView extends View {

    private Paint wavePaint;

    private Paint textPaint;
    private Path wavePath;

    private List<WavePoint> wavePoints;

    private Timer timer;

    private float waterLevel;
    private float amplitude = 80;
    private float wavelength = 200;

    private float waveShift;

    private int viewWidth, viewHeight;

    private boolean initialized = false;
    private float phase;

    private WaveTimerTask refreshTask;

    /**
     * Handler() binds to the looper of the thread that constructs the view, so point updates and
     * invalidate run there rather than on the Timer thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            phase += 1.7f;
            // The level rises 0.1 pixel per tick. At the 10 ms period, a 500-pixel view needs
            // about 5000 ticks, roughly 50 seconds, to fill.
            waterLevel -= 0.1f;
            if (waterLevel < 0) {
                waterLevel = 0;
            }
            // waveShift moves in step with the points, so it stays equal to the first point's x,
            // which onDraw uses to close the path.
            waveShift += 1.7f;
            for (int i = 0; i < wavePoints.size(); i++) {
                wavePoints.get(i).setX(wavePoints.get(i).getX() + 1.7f);
                // Four points make one wavelength. Even indices sit on the water level, index 1
                // mod 4 is the trough below it (larger y), and 3 mod 4 is the crest above. Y is
                // rewritten every tick so the wave follows the falling waterLevel.
                switch (i % 4) {
                    case 0:
                    case 2:
                        wavePoints.get(i).setY(waterLevel);
                        break;
                    case 1:
                        wavePoints.get(i).setY(waterLevel + amplitude);
                        break;
                    case 3:
                        wavePoints.get(i).setY(waterLevel - amplitude);
                        break;
                }
            }
            // After drifting one full wavelength, the four-point pattern lines up again, so the
            // points snap back to their starting x instead of drifting away.
            if (phase >= wavelength) {
                phase = 0;
                resetWaves();
            }
            invalidate();
        }
    };

    public WaveView(Context context) {
        super(context);
        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        wavePath.reset();
        // Even points are curve end points and odd points are their control points, so each quadTo
        // covers half a wavelength. With 9 points the loop ends at i = 8, the last point.
        wavePath.moveTo(wavePoints.get(0).getX(), wavePoints.get(0).getY());
        int i = 0;
        while (i < wavePoints.size() - 2) {
            wavePath.quadTo(wavePoints.get(i + 1).getX(),
                    wavePoints.get(i + 1).getY(), wavePoints.get(i + 2).getX(),
                    wavePoints.get(i + 2).getY());
            i = i + 2;
        }
        // Dropping to the bottom edge and back to the first point's x closes the region under the
        // wave, so FILL paints the water.
        wavePath.lineTo(wavePoints.get(i).getX(), viewHeight);
        wavePath.lineTo(waveShift, viewHeight);
        wavePath.close();
        canvas.drawPath(wavePath, wavePaint);
        // waterLevel is measured from the top, so a level equal to viewHeight shows 0% and a level
        // of 0 shows 100%.
        int percentage = (int) ((1 - waterLevel / viewHeight) * 100);
        String percentageText = percentage + "%";
        // Centred between the trough line (waterLevel + amplitude) and the bottom, which keeps the
        // white text inside the blue area.
        canvas.drawText(percentageText, (viewWidth / 2),
                (waterLevel + amplitude + (viewHeight - waterLevel - amplitude)
                        / 2), textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measurement is used. onMeasure can run many times, and rebuilding would
        // append duplicate points.
        if (!initialized) {
            initialized = true;
            viewHeight = this.getMeasuredHeight();
            viewWidth = this.getMeasuredWidth();
            waterLevel = viewHeight;
            // Example: a width of 400 gives amplitude 160 and wavelength 1600, so one wavelength
            // spans four view widths and waveShift starts at -1600.
            amplitude = viewWidth / 2.5f;
            wavelength = viewWidth * 4;
            waveShift = -wavelength;
            // For a width of 400, 400 / 1600 + 0.5 = 0.75 rounds to 1. That gives 1 * 4 + 5 = 9
            // points at x = -1600, -1200, ..., 1600.
            int intNum = (int) Math
                    .round((double) (viewWidth / wavelength) + 0.5);
            for (int i = 0; i < intNum * 4 + 5; i++) {
                float px = i * wavelength / 4 - wavelength;
                float py = 0.0f;
                switch (i % 4) {
                    case 0:
                    case 2:
                        py = waterLevel;
                        break;
                    case 1:
                        py = waterLevel + amplitude;
                        break;
                    case 3:
                        py = waterLevel - amplitude;
                        break;
                }
                wavePoints.add(new WavePoint(px, py));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        startWave();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before the first measurement there are no points for onDraw or the handler, so the
        // animation restarts here only once initialized.
        if (initialized) {
            startWave();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Setting timer to null lets startWave create a fresh Timer, since a cancelled Timer
        // cannot schedule again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void initPaints() {
        wavePoints = new ArrayList<WavePoint>();
        timer = new Timer();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setColor(Color.BLUE);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30);
        wavePath = new Path();
    }

    private void resetWaves() {
        waveShift = -wavelength;
        for (int i = 0; i < wavePoints.size(); i++) {
            wavePoints.get(i).setX(i * wavelength / 4 - wavelength);
        }
    }

    public void startWave() {
        // Cancelling the previous task keeps repeated calls from stacking several tasks, each of
        // which would speed up the animation.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        refreshTask = new WaveTimerTask(handler);
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(refreshTask, 0, 10);
    }

    class WaveTimerTask extends TimerTask {

        Handler handler = null;

        public WaveTimerTask(Handler handler) {
            super();
            this.handler = handler;
        }

        @Override
        public void run() {
            // Runs on the Timer thread and only sends a message, leaving all view state to the
            // handler.
            handler.sendMessage(handler.obtainMessage());
        }

    }

    class WavePoint {

        private float x;
        private float y;

        public WavePoint(float px, float py) {
            this.x = px;
            this.y = py;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
}
