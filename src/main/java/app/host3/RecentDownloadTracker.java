/*
 * Keeps a rolling one-hour list of downloads that happen while the app is in the background and
 * remote config does not allow aggressive background downloading. register() subscribes listener
 * to DownloadTracker events. Each event is cast to a DownloadRecord, may add an entry, and then
 * triggers pruning of old entries.
 */
package app.host3;

import app.download.DownloadTracker;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.mp.event.Event;

import yo.lib.mp.model.YoModel;

public class RecentDownloadTracker {
    private rs.lib.mp.event.ObjectEventListener listener = new rs.lib.mp.event.ObjectEventListener() {
        @Override
        public void onEvent(Object obj) {
            onDownloadEvent((Event) obj);
        }

        public void onDownloadEvent(Event event) {
            DownloadTracker.DownloadRecord downloadRecord = (DownloadTracker.DownloadRecord) event;
            boolean inBackground = Host.shared.getApplicationBackgroundMonitor().isInBackground();
            String url = downloadRecord.getUrl();
            // URLs carrying the &background& marker are ignored entirely, and for them the pruning
            // step below does not run either.
            if (url != null && url.contains("&background&")) {
                return;
            }
            Date date = new Date();
            if (inBackground && !YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()) {
                DownloadEntry downloadEntry = new DownloadEntry(date, url);
                downloadEntry.tag = downloadRecord.getText();
                RecentDownloadTracker.getEntries(RecentDownloadTracker.this).add(downloadEntry);
            }
            // Drop entries older than one hour
            int n = RecentDownloadTracker.getEntries(RecentDownloadTracker.this).size();
            for (int i = 0; i < n; i++) {
                if (((RecentDownloadTracker.DownloadEntry) RecentDownloadTracker.getEntries(RecentDownloadTracker.this).get(i)).time.getTime() + 3600000 < date.getTime()) {
                    RecentDownloadTracker.getEntries(RecentDownloadTracker.this).remove(0);
                    i--;
                    n--;
                }
            }
        }
    };
    private ArrayList entries = new ArrayList<>();

    /**
     * Static accessor through which the anonymous listener reaches the tracker's list.
     */
    static ArrayList getEntries(RecentDownloadTracker recentDownloadTracker) {
        return recentDownloadTracker.entries;
    }

    public void register() {
        DownloadTracker.getEvents().add(this.listener);
    }

    private static class DownloadEntry {
        public String name;
        public String tag;
        public Date time;

        public DownloadEntry(Date time, String name) {
            this.time = time;
            this.name = name;
        }
    }
}
