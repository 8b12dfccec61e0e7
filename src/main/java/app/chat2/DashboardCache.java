/*
 * Chat cache bound to the fixed name "main_dashboard".
 */
package app.chat2;

import android.content.Context;

public class DashboardCache extends ChatCache {

    public DashboardCache(Context app) {
        super(app, "main_dashboard");
    }
}
