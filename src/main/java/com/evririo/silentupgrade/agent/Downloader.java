/*
 * Contract for downloading an upgrade to a named file; getName labels the downloader in tracking.
 */
package com.evririo.silentupgrade.agent;

interface Downloader {
    void download(UpgradeInfo data, String fileName);

    String getName();
}
