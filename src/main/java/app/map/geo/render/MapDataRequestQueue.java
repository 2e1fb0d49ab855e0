/*
 * Queues layer-loading requests and runs them on a fixed thread pool. enqueue puts a request into
 * pending and submits a new RequestTask. Each task drains pending one request at a time, moves it
 * into running, loads the layer's features, and asks the GeoMapView callback for a render when the
 * request's shared counter reaches zero. The class reaches pending and running only while holding
 * lock, and a request leaves both maps when it completes or is discarded.
 */
package app.map.geo.render;

import android.content.Context;
import android.view.View;

import app.log.Logger;
import app.layer.render.FeatureLayer;
import app.offline.tiles.pool.NamedThreadFactory;
import com.calvira.dradavo.error.SafeTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据请求队列，负责读取地图数据，并且渲染获取的数据
 */
public class MapDataRequestQueue {

    private static final String TAG = "f.a.a.a.a.d.i.m";

    protected final Object lock = new Object();

    /**
     * Both maps use each request as its own key, so they act as ordered sets of waiting and
     * in-progress requests.
     */
    protected final HashMap<MapDataRequest, MapDataRequest> running;
    protected final LinkedHashMap<MapDataRequest, MapDataRequest> pending;

    private AtomicInteger idCounter;
    private final ExecutorService executor;

    private GeoMapView callback;


    /**
     * 创建请求队列
     *
     * @param controller  处理请求结果的控制器
     *
     */
    public MapDataRequestQueue(GeoMapView controller) {
        // One worker thread and at most 40 pending requests. The callback is assigned after the
        // delegated constructor has run.
        this(1, 40);
        callback = controller;
    }

    public MapDataRequestQueue(final int numWorker, final int size) {
        // The thread count is the smaller of numWorker and size, e.g. (1, 40) gives one thread.
        int nthr = numWorker < size ? numWorker : size;
        idCounter = new AtomicInteger();
        executor = Executors.newFixedThreadPool(nthr, new NamedThreadFactory(5, getThreadName()));
        running = new HashMap<>();
        // Access order (true) moves a re-put request to the end, so pollNext takes the least
        // recently touched one. After each put, removeEldestEntry polls until at most size entries
        // remain, then returns false so the map does not evict on its own; e.g. with size 40 the
        // 41st put drops the oldest request.
        pending = new LinkedHashMap<MapDataRequest, MapDataRequest>(
                size + 2, 0.1f, true) {
            protected boolean removeEldestEntry(Map.Entry<MapDataRequest, MapDataRequest> eldest) {
                while (size() > size)
                    pollNext();
                return false;
            }
        };
    }

    protected Runnable createTask() {
        return new RequestTask();
    }

    /**
     * @return 获取pending的第一个元素，并移除该元素
     */
    public MapDataRequest pollNext() {
        // Returns null when pending is empty. It does not lock by itself; both callers here
        // already hold lock.
        Iterator<MapDataRequest> iter = pending.keySet().iterator();
        if (iter.hasNext()) {
            return pending.remove(iter.next());
        }
        return null;
    }

    /**
     * 提交新的数据请求，并更新数据
     *
     * @param request 要提交的数据请求
     */
    public void enqueue(MapDataRequest request) {
        synchronized (lock) {
            pending.put(request, request);
        }

        // 更新数据源并渲染
        try {
            // Each enqueue submits a new task even when another is already draining, so a later
            // task may find pending empty and end at once. On rejection the request stays in
            // pending and is only logged.
            executor.execute(createTask());
        } catch (RejectedExecutionException e) {
            android.util.Log.w(TAG, "RejectedExecutionException", e);
            Logger.log("GISLog", this, "executeTaskAsync", "!!!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * @return 获取一个新的id
     */
    public int nextId() {
        // Ids start at 1 and rise by one per call.
        return idCounter.addAndGet(1);
    }

    protected class RequestTask extends WorkerTask {

        @Override
        public RenderConfig execute(MapDataRequest r) throws RequestFailedException {

            RenderConfig dataSet = null;

            TaskCancelToken tct = new TaskCancelToken(r.getStatus(),
                    idCounter);

            // Cancellation is checked before and after loading, and a canceled request returns
            // null, which performTask treats as a discard.
            if (tct.isCanceled())
                return null;

            System.currentTimeMillis();

            FeatureLayer layer = r.getDataSource();

            layer.loadFeatures(r.getFilter(), tct, r.getListeners(), r.mapControl, r.getStatus());

            // 重置请求状态
            r.setStatus(0);

            if (tct.isCanceled())
                return null;

            // Only requests that finish uncanceled decrement the counter. For example, three
            // requests sharing a counter of 3 trigger one render, after the third finishes.
            int count = r.getPendingCount().decrementAndGet();
            dataSet = new RenderConfig(layer);

            // 当渲染完所有数据源的时候进行刷新
            if (count == 0)
                callback.scheduleRender(callback.getViewport());

            return dataSet;
        }
    }

    /**
     * 工作线程任务队列基类
     *
     */
    protected abstract class WorkerTask extends SafeTask {

        public WorkerTask() {
            // The task is built with a null argument to SafeTask, and its work runs in
            // performTask.
            super(null);
        }

        protected void onStart() {
        }

        protected abstract RenderConfig execute(MapDataRequest r)
                throws RequestFailedException;

        protected void onComplete(MapDataRequest r, RenderConfig c) {
            removeRequest(r);
        }

        protected void onFinish() {
        }

        protected MapDataRequest takeNext() {
            MapDataRequest r;

            synchronized (lock) {
                // The poll and the move into running happen under one hold of lock.
                r = pollNext();

                if (r != null) {
                    running.put(r, r);
                }
            }

            return r;
        }

        @Override
        public void performTask(Context context) throws Exception {
            // Workers run at background priority so loading does not compete with the UI thread.
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            onStart();
            MapDataRequest r;
            // The loop ends once pending is empty, so one task can serve many enqueued requests.
            while ((r = takeNext()) != null) {

                RenderConfig c = null;
                try {
                    c = execute(r);
                } catch (RequestFailedException ex) {
                    // A failed request clears both maps, dropping every waiting request. c stays
                    // null, so r is then discarded below.
                    clear();
                }

                if (c == null) {
                    discard(r);
                    continue;
                }

                onComplete(r, c);
            }

            onFinish();
        }

        protected void discard(MapDataRequest r) {
            removeRequest(r);
        }

        @Override
        public boolean onError(Exception e, Context context, View view) {
            return true;
        }
    }

    /**
     * Removing from both maps covers a request in either state.
     */
    void removeRequest(MapDataRequest r) {
        synchronized (lock) {
            pending.remove(r);
            running.remove(r);
        }
    }

    protected void clear() {

        synchronized (lock) {
            pending.clear();
            running.clear();
        }
    }

    private String getThreadName() {
        return "MapDataRequestExccutor";
    }

    @SuppressWarnings("serial")
    public class RequestFailedException extends Exception {
    }
}
