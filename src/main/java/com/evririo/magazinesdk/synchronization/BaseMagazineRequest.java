package com.evririo.magazinesdk.synchronization;

import android.content.Context;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.reporting.Reporter;

import java.lang.ref.WeakReference;

/**
 * Base class for all magazine requests.
 */
public abstract class BaseMagazineRequest<T> {

    protected WeakReference<Magazine.Callback<T>> callbackRef;
    protected Context context;
    protected String requestType;
    protected Magazine.OpenMethod openMethod;

    public BaseMagazineRequest(Magazine.Callback<T> callback, Context context, String requestType,
            Magazine.OpenMethod openMethod) {
        // Held weakly so a pending request does not keep the caller alive; if it was collected,
        // results are silently dropped.
        this.callbackRef = new WeakReference<Magazine.Callback<T>>(callback); // async call may finish long after request was made
        this.context = context;
        this.requestType = requestType;
        this.openMethod = openMethod;

        Reporter.EventBuilder event = Reporter.newEvent(this.context, "magazineRequest")
                .put("request_type", this.requestType);
        // The open method is optional; the event simply omits that field when it is null.
        if (openMethod!=null){
            event.put("open_method", this.openMethod.getOpenMethod());
        }
        event.send();

    }

    /**
     * Start execution of the request
     */
    public abstract void execute();

    /**
     * Report success or failure of the event.
     *
     * @param result  true if success
     * @param failure the exception (if failure)
     */
    protected final void trackResponse(Boolean result, Exception failure) {
        Reporter.EventBuilder event = Reporter.newEvent(context, "magazineResponse")
                .put("request_type", requestType)
                .put("result", result.toString());
        if (openMethod != null) {
            event.put("open_method", openMethod.getOpenMethod());
        }
        // The failure class name is attached only on a false result with a non-null exception.
        if (Boolean.FALSE.equals(result)) {
            if (failure != null) {
                event.put("failure_error", failure.getClass().getSimpleName());
            }
        }
        event.send();
    }

    /**
     * Report a failure to the callback
     *
     * @param e
     */
    public final void fail(Exception e) {
        // The callback may already have been collected; the failure is still tracked either way.
        Magazine.Callback<T> callback = callbackRef.get();
        if (callback != null) {
            callback.error(e);
        }
        trackResponse(false, e);
    }
}
