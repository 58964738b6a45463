/*
 * Chooses a browser package for Custom Tabs by asking the package manager which apps open a web
 * URL, then keeping those that also answer the Custom Tabs connection service intent.
 */
package com.lanravex.misc.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

  /**
   * The package of an installed browser that serves Custom Tabs, the default browser first; null
   * when there is none.
   */
  public static String findPackageName(Context context) {
    PackageManager pm = context.getPackageManager();
    Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

    ResolveInfo defaultInfo = pm.resolveActivity(activityIntent, 0);
    String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null
        ? defaultInfo.activityInfo.packageName : null;

    // From Android M on, MATCH_ALL lists every handler of the intent, not only those left after
    // default filtering; earlier versions pass no flags.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
    List<ResolveInfo> browsers = pm.queryIntentActivities(activityIntent, flags);
    List<String> supporting = new ArrayList<>();
    for (ResolveInfo info : browsers) {
      if (info.activityInfo == null) continue;
      String packageName = info.activityInfo.packageName;
      Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
      serviceIntent.setPackage(packageName);
      // The contains check drops repeats when one package has several matching activities, so each
      // package is kept once, in query order.
      if (pm.resolveService(serviceIntent, 0) != null && !supporting.contains(packageName)) {
        supporting.add(packageName);
      }
    }

    if (supporting.isEmpty()) return null;
    // The default browser wins only if it also serves Custom Tabs; otherwise the first supporting
    // package from the query is returned.
    if (defaultPackage != null && supporting.contains(defaultPackage)) return defaultPackage;
    return supporting.get(0);
  }
}
