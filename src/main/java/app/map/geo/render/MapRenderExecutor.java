/*
 * Runs render tasks on one worker thread with a queue that holds one waiting task. Each run
 * compares its task's id with a shared counter, so calling nextId for a newer request cancels
 * older renders before or during drawing. The view is told when a render starts, ends or is
 * canceled.
 */
package app.map.geo.render;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.offline.tiles.pool.NamedThreadFactory;

/**
 * 单线程执行渲染任务，新的任务取代等待中的任务，并使正在执行的任务取消
 */
public class MapRenderExecutor {

    private final GeoMapView geoMap;
    private final AtomicInteger idCounter = new AtomicInteger();
    private final ThreadPoolExecutor executor;

    public MapRenderExecutor(GeoMapView geoMap) {
        this.geoMap = geoMap;
        // One thread and a queue of capacity one: at most one task runs and one waits. A newly
        // submitted task pushes out the waiting one, and the dropped task triggers none of the
        // view callbacks.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1), new NamedThreadFactory("GeoMap Render Executor", 5),
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public int nextId() {
        // The first id is 1; each call invalidates every token made with an earlier id.
        return idCounter.incrementAndGet();
    }

    public void execute(final RenderTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CancelToken token = new CancelToken(task.getRenderId(), idCounter);
                // A task whose id is already stale is reported as canceled without drawing.
                if (token.isCanceled()) {
                    geoMap.fireRenderCancel();
                    return;
                }
                geoMap.fireRenderStart();
                geoMap.drawMapInCache(task.getMapState(), token);
                // Checked again after drawing, so a newer id issued during the draw reports cancel
                // instead of end.
                if (token.isCanceled()) {
                    geoMap.fireRenderCancel();
                } else {
                    geoMap.fireRenderEnd();
                }
            }
        });
    }
}
