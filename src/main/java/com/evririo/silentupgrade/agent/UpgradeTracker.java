package com.evririo.silentupgrade.agent;

import java.net.URL;

/**
 * Forwards the upgrade steps to the reporter set through UpgradeChecker.setListener. Without a
 * reporter the events are dropped.
 */
final class UpgradeTracker {

    /**
     * Static, so one reporter serves every checker, service and receiver of the process.
     */
    private static volatile UpgradeReporter reporter;

    private UpgradeTracker() {
    }

    static void setReporter(UpgradeReporter upgradeReporter) {
        reporter = upgradeReporter;
    }

    static void downloadEvent(String fromVersion, String toVersion, URL url, String downloader) {
        UpgradeReporter current = reporter;
        if (current != null) {
            current.reportDownload(fromVersion, toVersion, url, downloader);
        }
    }

    static void upgradeEvent(String fromVersion, String toVersion, String installMethod) {
        UpgradeReporter current = reporter;
        if (current != null) {
            current.reportUpgradeAttempt(fromVersion, toVersion, installMethod);
        }
    }

    static void failureEvent(String fromVersion, String toVersion, String reason) {
        UpgradeReporter current = reporter;
        if (current != null) {
            current.reportFailure(fromVersion, toVersion, reason);
        }
    }

    static void upgradeResultEvent(String fromVersion, String toVersion, String source, boolean installed) {
        UpgradeReporter current = reporter;
        if (current != null) {
            current.reportUpgrade(fromVersion, toVersion, source, installed);
        }
    }

    /**
     * Describes a failure as the exception's class and message, e.g.
     * "ConnectException=Failed to connect to localhost/127.0.0.1:8642".
     */
    static String getErrorDescription(Exception e) {
        String message = e.getMessage();
        return message == null ? e.getClass().getSimpleName() : e.getClass().getSimpleName() + "=" + message;
    }
}
