/*
 * Downloads the APK over a plain URLConnection into the app's cache directory, on the calling
 * thread. BaseDownloader.createDownloader uses it when DownloadManager can't be used. It keeps no
 * state beyond what BaseDownloader saves. An existing file for the same URL therefore counts as
 * complete, and resuming does nothing.
 */
package com.evririo.silentupgrade.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

final class InternalDownloader extends BaseDownloader {
    private static final String TAG = InternalDownloader.class.getSimpleName();

    public InternalDownloader(Context context) {
        super(context);
    }

    @Override
    protected final void putState(SharedPreferences.Editor editor) {

    }

    @Override
    protected final void readState(SharedPreferences preferences) {

    }

    @Override
    protected final void clearState(SharedPreferences.Editor editor) {

    }

    /**
     * There is no progress record, so a saved file whose URL matches the new request is taken as
     * finished.
     */
    @Override
    protected DownloadStatus checkDownloadStatus() {
        return DownloadStatus.DOWNLOAD_ALREADY_COMPLETED;
    }

    @Override
    protected void startDownload() {
        try {
            //downloading the file
            final URL url = upgradeInfo.getUrl();
            URLConnection con = url.openConnection();
            // Connect and read time out after 10 seconds each; a timeout throws and is reported as
            // a download failure.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.connect();
            final File apkFile = new File(getFilePath());
            // Both streams are closed on failure too.
            try (InputStream is = new BufferedInputStream(con.getInputStream(), 102400);
                 OutputStream os = new FileOutputStream(apkFile)) {
                // Data is copied in 4096-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[4096];
                int count;
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                }

                os.flush();
            }

            //chmod file and install
            Runtime.getRuntime().exec("chmod 644 " + apkFile.getAbsolutePath()).waitFor();

            onDownloadSucceeded();

        } catch (Exception e) {
            Log.w(TAG, e);
            // Any exception, including one from chmod, goes to onDownloadFailed, which also
            // deletes the partial file.
            onDownloadFailed(UpgradeTracker.getErrorDescription(e));
        }
    }

    @Override
    protected final void resumeDownload() {
        Log.e(TAG, "manual download doesn't support resume!");
    }

    @Override
    protected final String getFilePath() {
        // The file name is the one passed to download, so UpgradeService's "update.apk" ends up in
        // the cache directory.
        return context.getCacheDir() + File.separator + fileName;
    }

    @Override
    public String getName() {
        return "Internal";
    }
}
