/*
 * Decides whether a render is still current by comparing its own id with a shared counter; any
 * later increment of the counter cancels it.
 */
package app.map.geo.render;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一次渲染的取消标记：发出新的渲染号后，旧的渲染即被取消
 */
public class CancelToken implements Cancelable {

    private final int renderId;
    private final AtomicInteger lastId;

    public CancelToken(int renderId, AtomicInteger lastId) {
        this.renderId = renderId;
        this.lastId = lastId;
    }

    public int currentRenderId() {
        return renderId;
    }

    public int lastRenderId() {
        return lastId.get();
    }

    @Override
    public boolean isCanceled() {
        // For example, a token with id 5 is canceled once the counter reaches 6.
        return renderId != lastId.get();
    }
}
