/*
 * A cancel token built from a request id and a shared id counter, both of which are handed to the
 * parent class.
 */
package app.map.geo.render;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据请求的取消标记：请求号不是最新的请求号时，该请求被取消
 */
public class TaskCancelToken extends CancelToken {

    public TaskCancelToken(int requestId, AtomicInteger idCounter) {
        super(requestId, idCounter);
    }
}
