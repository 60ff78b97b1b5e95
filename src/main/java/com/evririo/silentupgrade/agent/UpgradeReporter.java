package com.evririo.silentupgrade.agent;

import java.net.URL;

/**
 * Interface for a tracker reporting events that occurred in {@link UpgradeService}.
 */
public interface UpgradeReporter {

    /**
     * Reports that an install attempt is being made.
     *
     * @param fromVersion   The version before the attempt.
     * @param toVersion     The version after the attempt.
     * @param installMethod The way the install is attempted.
     */
    void reportUpgradeAttempt(String fromVersion, String toVersion, String installMethod);

    /**
     * Reports the result of an upgrade.
     *
     * @param fromVersion The version before the change.
     * @param toVersion   The version after the change.
     * @param source      A string identifying the source of the installed package.
     * @param installed   Whether upgrade was actually installed
     */
    void reportUpgrade(String fromVersion, String toVersion, String source, boolean installed);

    /**
     * Reports a failed upgrade attempt.
     *
     * @param fromVersion The version before the attempt.
     * @param toVersion   The version after the attempt.
     * @param reason      The reason the failure occurred.
     */
    void reportFailure(String fromVersion, String toVersion, String reason);

    /**
     * Reports that a download has started.
     *
     * @param fromVersion The version before the attempt.
     * @param toVersion   The version after the attempt.
     * @param url         The URL of the downloaded file.
     * @param downloader  Name of used downloader
     */
    void reportDownload(String fromVersion, String toVersion, URL url, String downloader);
}
