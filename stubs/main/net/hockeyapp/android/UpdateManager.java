// Stand-in for HockeyApp's net.hockeyapp.android.UpdateManager (the real one checks its maker's servers for updates).
package net.hockeyapp.android;

/**
 * No update check is ever registered, so there is nothing to unregister.
 */
public class UpdateManager {

    public static void unregister() {
    }
}
