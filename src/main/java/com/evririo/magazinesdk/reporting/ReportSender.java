/*
 * Background task that uploads all stored events plus fresh user data in one POST and then deletes
 * what it sent. It needs a cached suid, takes a snapshot from EventCache, and posts the snapshot
 * JSON with identifying headers to the reporting URL. Any status other than 200 is thrown as an
 * exception, which Task.run records as FAILED. Only after a 200 does it delete the rows whose _id
 * lies between the snapshot's first and last id.
 */
package com.evririo.magazinesdk.reporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.async.Task;
import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.utils.AndroidUtils;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.HttpClientProvider;

import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ReportSender extends Task
{
    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    private Context context;

    public ReportSender(Context context)
    {
        this.context = context;
    }

    @Override
    public final Object doInBackground() throws Exception
    {
        EnvironmentConfig env = EnvironmentConfig.load(context);

        // Throwing here ends the run as FAILED through Task.run before the cache is read, so
        // nothing is sent or deleted.
        if (!env.isSuidSet())
        {
            // fail if no suid is cached yet
            throw new IllegalStateException("Missing SUID, initial sync haven't done yet");
        }

        EventCache cache = EventCache.getInstance(context);
        EventCache.CacheSnapshot snapshot = cache.snapshot();


        Boolean result = Boolean.TRUE;
        if(!TextUtils.isEmpty(snapshot.json))
        { // There is anything to send
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, snapshot.json);
            // A reporting URL stored in customization preferences overrides the one from the
            // string resources.
            String reportingUrl = CustomizationPrefs.getPreferences(context).
                    getString("sdk_reporting_server_url_key",
                            context.getString(ResourceIds.StringResourceIds.mz_sdk_reporting_url));
            // The suid and publisher credentials travel as headers, so the body holds only event
            // and user data.
            Request request = new Request.Builder()
                    .url(reportingUrl)
                    .post(body)
                    .addHeader("userId", env.suid)
                    .addHeader("publisherId", DeviceInfo.getInstance(this.context).getPublisherId())
                    .addHeader("publisherKey", DeviceInfo.getInstance(this.context).getActivationKey())
                    .addHeader("subPartnerId", DeviceInfo.getInstance(this.context).getSubPublisherId())
                    .build();

            DebugLog.info("MzSdk:Reporting", "Sending report - " + Arrays.toString(snapshot.ids));
            DebugLog.info("MzSdk:Reporting", AndroidUtils.describeRequest(request));

            Response response = HttpClientProvider.getClient(this.context).newCall(request).execute();
            // Only exactly 200 counts as success; any other code, including other 2xx codes,
            // throws HttpRetryException carrying that code and leaves the rows in the database for
            // a later run.
            if (response.code() != HttpURLConnection.HTTP_OK)
            {
                DebugLog.info("MzSdk:Reporting", "Events wasnt sent, server returned code " + response.code());
                HttpRetryException failure = new HttpRetryException("Response code from server was unsuccessful", response.code());
                // The response body is closed before throwing so the connection's resources are
                // released.
                response.body().close();
                throw failure;
            }

            result = Boolean.TRUE;

            response.body().close();

            DebugLog.info("MzSdk:Reporting", "Events sent succesfully, delete them from persistance");

            // firstId stays -1 when the table was empty; then only user data was sent and nothing
            // is deleted.
            if (snapshot.firstId >= 0L)
            {
                DebugLog.info("MzSdk:Reporting", "Delete events in DB from " + snapshot.firstId + " to " + snapshot.lastId);

                SQLiteDatabase db = cache.dbHelper.getWritableDatabase();

                // Deletes the whole id range, e.g. firstId 10 and lastId 14 removes ids 10 through
                // 14.
                String where = String.format("%s BETWEEN %s AND %s", "_id", snapshot.firstId, snapshot.lastId);

                final int deletedRows = db.delete("events", where, null);

                DebugLog.info("MzSdk:Reporting", "Deleted " + deletedRows + " rows");
            }
        }

        // TRUE for every run that does not throw.
        return result;
    }
}
