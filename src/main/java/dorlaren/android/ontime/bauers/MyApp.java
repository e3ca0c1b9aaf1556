/*
 * Keeps one analytics Tracker, built from R.xml.tracker on the first getTracker call and returned
 * on later calls; synchronized so that concurrent first calls build only one.
 */
package dorlaren.android.ontime.bauers;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApp extends Application {

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.tracker);
        }
        return tracker;
    }

    private Tracker tracker;
}
