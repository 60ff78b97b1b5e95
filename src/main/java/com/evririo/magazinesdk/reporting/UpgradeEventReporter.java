/*
 * Turns upgrade lifecycle callbacks into versionUpgrade events sent through Reporter. Each method
 * sends one event whose action names the stage (install, success, download or failed), whose
 * version joins the old and new versions as "old > new", and whose action_info carries the detail
 * for that stage. send only buffers the event; upload happens later through the cache and
 * ReportSender.
 */
package com.evririo.magazinesdk.reporting;

import android.content.Context;

import java.net.URL;

public final class UpgradeEventReporter implements com.evririo.silentupgrade.agent.UpgradeReporter
{
    private Context context;

    /**
     * Package-private: Reporter creates it inside a try that catches NoClassDefFoundError when the
     * upgrade library is absent.
     */
    UpgradeEventReporter(Context context)
    {
        this.context = context;
    }

    /**
     * Sends action "install" for an upgrade attempt report.
     */
    @Override
    public final void reportUpgradeAttempt(String previousVersion, String newVersion, String installMethod)
    {
        Reporter.newEvent(context, "versionUpgrade")
                .put("action", "install")
                .put("version", previousVersion + " > " + newVersion)
                .put("action_info", installMethod)
                .send();

    }

    @Override
    public final void reportUpgrade(String previousVersion, String upgradeVersion, String source, boolean silentUpgradeAllowed)
    {
        // A success event also records whether silent upgrade was allowed, as the text true or
        // false.
        Reporter.newEvent(context, "versionUpgrade")
            .put("action", "success")
            .put("version", previousVersion + " > " + upgradeVersion)
            .put("action_info", source)
            .put("allow_silent_upgrade", Boolean.toString(silentUpgradeAllowed))
            .send();
    }

    @Override
    public final void reportDownload(String previousVersion, String targetVersion, URL url, String downloader)
    {
        // Every colon in the URL string becomes an underscore, so a URL with two colons carries
        // two underscores; a null url is sent as the text null.
        Reporter.newEvent(context, "versionUpgrade")
            .put("action", "download")
            .put("version", previousVersion + " > " + targetVersion)
            .put("action_info", String.valueOf(url).replace(":", "_"))
            .put("downloader", downloader)
            .send();
    }

    @Override
    public final void reportFailure(String previousVersion, String upgradeVersion, String error)
    {
        Reporter.newEvent(context, "versionUpgrade")
                .put("action", "failed")
                .put("version", previousVersion + " > " + upgradeVersion)
                .put("action_info", error)
                .send();
    }
}
