/*
 * SurfaceView that hands its holder to a SatelliteSkyThread and forwards surface events to it.
 * resume and pause only toggle whether satellite lists are queued. stop also clears the queue and
 * redraws the background. release shuts the thread down and frees its bitmap.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * 卫星天空图：SurfaceView 由 SatelliteSkyThread 绘制。resume 开始接收卫星列表，pause/stop 停止，
 * release 结束绘制线程并释放背景图。
 */
public class SatellitesView extends SurfaceView implements SurfaceHolder.Callback {

    private SatelliteSkyThread skyThread;
    /**
     * Gate checked by updateSatellites. False until resume is called.
     */
    private boolean receiving = false;

    public SatellitesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // The thread is created once, with the view, and started later when the surface exists.
        skyThread = new SatelliteSkyThread(getHolder(), context);
    }

    public void updateSatellites(List<GpsSatellite> satellites) {
        if (receiving) {
            skyThread.enqueueSatellites(satellites);
        }
    }

    public void resume() {
        receiving = true;
    }

    public void pause() {
        receiving = false;
    }

    /**
     * 停止接收并清除已排队的卫星，只画背景
     */
    public void stop() {
        receiving = false;
        // satelliteQueue is static, so clearing it affects every SatellitesView.
        SatelliteSkyThread.satelliteQueue.clear();
        // Drawing is attempted only while the surface is valid.
        if (getHolder().getSurface().isValid()) {
            skyThread.drawStatic();
        }
    }

    public void release() {
        receiving = false;
        // The running flag is cleared and then the thread is interrupted.
        skyThread.setRunning(false);
        skyThread.interrupt();
        skyThread.recycleBitmap();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once. The NEW check stops a second start when the surface
        // is recreated, and a released thread is not restarted.
        if (skyThread.getState() == Thread.State.NEW) {
            skyThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The drawing area follows the surface size and top padding.
        skyThread.resize(width, height, getPaddingTop());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
