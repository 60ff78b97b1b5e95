/*
 * Holds one shared thread pool as the only enum constant, and Task uses it as its default
 * executor: four core threads, up to eight, idle extra threads kept sixty seconds, and at most 128
 * queued runnables.
 */
package com.evririo.magazinesdk.async;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum TaskExecutor implements Executor
{
    POOL(new ThreadPoolExecutor(4, 8, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128)));

    ExecutorService service;

    TaskExecutor(ExecutorService service)
    {
        this.service = service;
    }

    @Override
    public final void execute(Runnable runnable)
    {
        service.execute(runnable);
    }
}
