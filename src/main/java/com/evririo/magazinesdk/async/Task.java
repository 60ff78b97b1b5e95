package com.evririo.magazinesdk.async;

import android.os.Handler;

import com.evririo.magazinesdk.utils.DebugLog;

import java.util.concurrent.ExecutorService;

/**
 * Unit of background work that tracks its state and notifies an optional listener
 * when it finishes or fails.
 *
 * @param <Result> type of the value produced by {@link #doInBackground()}
 */
public abstract class Task<Result> implements Runnable
{
    public static interface ProgressCallback<Result> {}

    public static interface Callback<Result> {}

    public static interface TaskListener<Result>
    {
        void onSuccess(Task<Result> task);

        void onFailure(Task<Result> task);
    }

    public final static class TaskState
    {
        public final static int PENDING = 1;
        public final static int RUNNING = 2;
        public final static int FINISHED = 3;
        public final static int FAILED = 4;

        private final static int[] VALUES = {PENDING, RUNNING, FINISHED, FAILED};

        public static int[] values()
        {
            return VALUES.clone();
        }

        protected TaskState()
        {
        }
    }

    /**
     * Wraps a listener so callbacks run on the handler's thread while the worker thread blocks
     * until each callback has finished.
     */
    private static final class MainThreadListener<Result> implements TaskListener<Result>
    {
        TaskListener<Result> listener;
        private Handler handler;

        public MainThreadListener(TaskListener<Result> listener, Handler handler)
        {
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public final synchronized void onSuccess(final Task<Result> task)
        {
            // The post happens while this monitor is held; the posted runnable can only take it to
            // notify once wait() below has released it, so no notify is lost.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    listener.onSuccess(task);

                    synchronized (MainThreadListener.this)
                    {
                        MainThreadListener.this.notifyAll();
                    }
                }
            });
            try
            {
                // Returns after the callback has run. If the handler's thread is the calling
                // thread, it never returns, because the posted runnable cannot run while this
                // waits.
                wait();
            }
            catch (InterruptedException e)
            {
                DebugLog.error("MzSdk:Sync", "Task listener failed", e);
            }
        }

        @Override
        public final synchronized void onFailure(final Task<Result> task)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    listener.onFailure(task);

                    synchronized (MainThreadListener.this)
                    {
                        MainThreadListener.this.notifyAll();
                    }
                }
            });

            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                DebugLog.error("MzSdk:Sync", "Task listener failed", e);
            }
        }
    }

    /**
     * 0 means never started; it is neither running nor finished, so any execute method can start
     * it.
     */
    public int status = 0;

    public Result result;
    public Exception exception;
    protected ExecutorService executor;
    protected ProgressCallback postCallback;
    protected Callback preCallback;
    protected TaskListener<Result> listener;

    public Task()
    {
        executor = TaskExecutor.POOL.service;
    }

    /**
     * Sets a listener whose callbacks are posted to the given handler; the calling
     * thread waits until each callback has run.
     *
     * @param listener listener to notify
     * @param handler handler the callbacks are posted to
     * @return this
     */
    public final Task<Result> setListener(TaskListener<Result> listener, Handler handler)
    {
        this.listener = new MainThreadListener<>(listener, handler);

        return this;
    }

    public abstract Result doInBackground() throws Exception;

    public final void setExecutor(ExecutorService executor)
    {
        this.executor = executor;
    }

    /**
     * Holds the task lock while listener callbacks run. With MainThreadListener, this lock stays
     * held until the handler has run the callback.
     */
    private final synchronized void setStatus(final int status)
    {
        this.status = status;

        switch (status)
        {
            case TaskState.PENDING:
            {
                if (preCallback != null)
                {
                }
                break;
            }

            case TaskState.RUNNING:
            {
                if (postCallback != null)
                {
                }
                break;
            }

            case TaskState.FINISHED:
            {
                if (listener != null)
                {
                    listener.onSuccess(this);
                }
                break;
            }

            case TaskState.FAILED:
            {
                if (listener != null)
                {
                    listener.onFailure(this);
                }
                break;
            }
        }
    }

    /**
     * PENDING counts as running, so a task queued but not yet picked up still blocks a second
     * execute.
     */
    private final synchronized boolean isRunning()
    {
        return status == TaskState.PENDING || status == TaskState.RUNNING;
    }

    /**
     * @return true if the task has finished or failed
     */
    public final synchronized boolean isFinished()
    {
        return status == TaskState.FINISHED || status == TaskState.FAILED;
    }

    /**
     * Runs the task on the calling thread.
     *
     * @return this
     * @throws IllegalStateException if the task is already pending or running
     */
    public final synchronized Task<Result> executeNow()
    {
        if (isRunning())
        {
            throw new IllegalStateException("Task is being executed now");
        }

        setStatus(TaskState.PENDING);

        run();

        return this;
    }

    /**
     * Runs the task in background on its executor, the shared pool unless one was set.
     *
     * @return same task
     * @throws IllegalStateException if the task is already pending or running
     */
    public final synchronized Task<Result> executeAsync()
    {
        if (isRunning())
        {
            throw new IllegalStateException("Task is being executed now");
        }

        setStatus(TaskState.PENDING);

        executor.execute(this);

        return this;
    }

    /**
     * Runs the task in background unless it is already pending or running.
     *
     * @return same task
     */
    public final synchronized Task<Result> executeIfIdle()
    {
        if (!isRunning())
        {
            executeAsync();
        }

        return this;
    }

    @Override
    public void run()
    {
        setStatus(TaskState.RUNNING);

        try
        {
            // The result is set before FINISHED, so listeners see it in onSuccess.
            result = doInBackground();

            setStatus(TaskState.FINISHED);
        }
        catch (Exception e)
        {
            exception = e;

            setStatus(TaskState.FAILED);

            DebugLog.error("MzSdk:Sync", "Task failed ", e);
        }
    }
}
