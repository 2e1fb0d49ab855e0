package com.calvira.dradavo.common;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

/// 背景：Android 限制，工作线程不能更新 UI
/// 使用：通过 MainThreadExecutor.getInstance() 获取基于本执行器的调度器
/// 特点：所有操作投递到创建本执行器的线程的 Looper 上执行
public class MainThreadExecutor implements Executor {

    /**
     * The Handler binds to the Looper of whichever thread first calls getInstance, so that first
     * call must come from the main thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private static MainThreadExecutor instance = null;
    private final Scheduler executor ;

    private MainThreadExecutor() {
    executor= Schedulers.from(this);
    }

    /**
     * The instance is created lazily under the class lock; callers only ever get the scheduler
     * built from Schedulers.from, never the executor itself.
     */
    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }

        return instance.executor;
    }

    /**
     * 投递到 handler 所在线程执行
     */
    @Override
    public void execute(Runnable command) {
        // Commands run asynchronously in posting order on the handler's thread, never inline on
        // the caller.
        handler.post(command);
    }

}
