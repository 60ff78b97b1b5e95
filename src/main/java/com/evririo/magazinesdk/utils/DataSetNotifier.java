/*
 * Delivers data-set change callbacks to registered observers on the main thread. Observers sit in
 * the inherited list as weak references, so the notifier never keeps an observer alive.
 * notifyChanged only posts a message, and handleMessage later walks the list, calling each live
 * observer and dropping collected ones.
 */
package com.evririo.magazinesdk.utils;

import android.database.DataSetObserver;
import android.database.Observable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Notifies data set observers on data set change.
 */
public class DataSetNotifier extends Observable<WeakReference<DataSetObserver>> implements Handler.Callback {

    private static final int NOTIFY_CHANGED = 0;

    private static final int NOTIFY_INVALIDATED = 1;

    private Handler handler;

    public DataSetNotifier() {
        // Binding to the main looper makes handleMessage run on the main thread, whichever thread
        // built this object or calls notifyChanged.
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    public final void notifyChanged() {
        // Returns at once, and each call queues its own message, so two quick calls give two
        // rounds of onChanged.
        handler.sendEmptyMessage(NOTIFY_CHANGED);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case NOTIFY_CHANGED: {
                synchronized (mObservers) {
                    // Walking backwards means removing index i does not shift entries not yet
                    // visited.
                    for (int i = mObservers.size() - 1; i >= 0; i--) {
                        DataSetObserver dataSetObserver = mObservers.get(i).get();
                        if (dataSetObserver != null) {
                            dataSetObserver.onChanged();
                        } else {
                            mObservers.remove(i);
                        }
                    }
                    handled = true;
                    break;
                }
            }
            case NOTIFY_INVALIDATED: {
                synchronized (mObservers) {
                    for (int i = mObservers.size() - 1; i >= 0; i--) {
                        DataSetObserver dataSetObserver = mObservers.get(i).get();
                        if (dataSetObserver != null) {
                            dataSetObserver.onInvalidated();
                        } else {
                            mObservers.remove(i);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        // Returns false for any unknown what value, which lets the Handler fall back to its own
        // handling.
        return handled;
    }
}
