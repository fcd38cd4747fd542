/*
 * Opens a page where the user can rate or review this app in a store, choosing the route by device
 * manufacturer. openReviewPage switches to the application context and calls
 * openReviewForManufacturer. That method first tries explicit store intents for two manufacturer
 * groups, then walks a list of store URIs that ends in a generic market details link. It stops at
 * the first launch that starts.
 */
package store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ReviewLauncher {
  public static void openReviewPage(Context context, Activity activity) {
    if (context == null) {
      Log.w("JzdAppReview", "open skipped: context is null");
      return;
    }
    Context appContext = context.getApplicationContext();
    openReviewForManufacturer(appContext, activity);
  }

  public static void openReviewForManufacturer(Context context, Activity activity) {
    String brand = Build.MANUFACTURER;
    String normalized = brand != null ? brand.toLowerCase(Locale.ROOT) : "";

    String packageName = context.getPackageName();
    PackageManager packageManager = context.getPackageManager();

    // For this brand the explicit store intent is tried first, and if it cannot be resolved,
    // control falls through to the URI list below.
    if (normalized.contains("huawei") && launchHuaweiDetail(context, packageManager, packageName)) {
      return;
    }

    // This route needs an Activity because it starts for result, so with a null activity it is
    // skipped and the URI list is used instead.
    if ((normalized.contains("oppo") || normalized.contains("realme") || normalized.contains("oneplus"))
            && activity != null) {
      if (launchOppoMarket(activity, packageName)) {
        return;
      }
    }

    List<String> candidates = new ArrayList<>();
    // preferExternal marks brands whose URIs are first tried as a plain ACTION_VIEW from the
    // activity, before the resolved-intent path.
    boolean preferExternal = false;

    if (normalized.contains("huawei")) {
      candidates.add("appmarket://details?id=" + packageName);
    } else if (normalized.contains("honor")) {
      long honorVersionCode = getHonorVersionCode(context);
      // A store version at or above the threshold gets the comment page, while an older or missing
      // store (version code 0) gets the details page.
      if (honorVersionCode >= 160036301) {
        candidates.add("market://comment?id=" + packageName);
      } else {
        candidates.add("market://details?id=" + packageName);
      }
    } else if (normalized.contains("xiaomi") || normalized.contains("redmi")) {
      candidates.add("mimarket://comments?id=" + packageName);
      preferExternal = true;
    } else if (normalized.contains("oppo") || normalized.contains("realme")
            || normalized.contains("oneplus")) {
      candidates.add("oaps://mk/developer/comment?pkg=" + packageName);
    } else if (normalized.contains("vivo") || normalized.contains("iqoo")) {
      candidates.add("market://details?id=" + packageName + "&th_name=need_comment");
      preferExternal = true;
    } else if (normalized.contains("samsung")) {
      candidates.add("samsungapps://ProductDetail/" + packageName);
    } else if (normalized.contains("meizu")) {
      candidates.add("mstore://package?package_name=" + packageName);
    } else if (normalized.contains("lenovo") || normalized.contains("motorola")) {
      candidates.add("lenovomarket://details?id=" + packageName);
    }

    // The generic details URI is always appended last, so the list is never empty and an
    // unrecognised brand gets only this one candidate.
    candidates.add("market://details?id=" + packageName);

    for (String uriStr : candidates) {
      // When preferExternal is set, the external launch is tried before tryStartUri for each
      // candidate. tryStartUri requires a resolvable handler, while the external launch skips that
      // check.
      if (preferExternal && launchExternalUri(activity, uriStr)) {
        return;
      }
      if (tryStartUri(context, packageManager, uriStr)) {
        return;
      }
    }

    Log.e("JzdAppReview",
            "open failed: no handler for any of " + candidates.size()
                    + " uris (last was market fallback). Check logcat tag JzdAppReview for per-uri resolve results.");
  }

  public static long getHonorVersionCode(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo info = pm.getPackageInfo("com.hihonor.appmarket", 0);
      return info.getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("JzdAppReview", "荣耀应用市场未安装");
      // A missing store returns 0, which falls below the threshold used to pick the comment page.
      return 0;
    }
  }

  public static boolean launchOppoIntent(Activity activity, Uri uri, String packageName) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setPackage(packageName);
      intent.setData(uri);
      // Starting for result needs an Activity, and any launch failure is caught and reported as
      // false so the caller moves on.
      activity.startActivityForResult(intent, 100);
      return true;
    } catch (Exception e) {
      Log.w("JzdAppReview", "Oppo market comment intent failed pkg=" + packageName, e);
      return false;
    }
  }

  public static boolean launchOppoMarket(Activity activity, String packageName) {
    Uri uri = Uri.parse("oaps://mk/developer/comment?pkg=" + packageName);

    // The first package is checked before the second, and each must be installed at version 84000
    // or above. Since getPackageVersionCode returns -1 when the package is absent, a missing store
    // never passes.
    if (getPackageVersionCode(activity, "com.heytap.market") >= 84000) {
      return launchOppoIntent(activity, uri, "com.heytap.market");
    } else if (getPackageVersionCode(activity, "com.oppo.market") >= 84000) {
      return launchOppoIntent(activity, uri, "com.oppo.market");
    }
    return false;
  }

  public static long getPackageVersionCode(Context context, String packageName) {
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      if (packageInfo == null) return -1;

      // getLongVersionCode exists from API 28, so older releases read the int versionCode field
      // instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return packageInfo.getLongVersionCode();
      } else {
        return packageInfo.versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
  }

  /**
   * 华为：显式包名，解析成功后才调用 startActivity，并捕获 ActivityNotFound。
   */
  public static boolean launchHuaweiDetail(Context context, PackageManager packageManager, String packageName) {
    try {
      Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
      intent.setPackage("com.huawei.appmarket");
      intent.putExtra("APP_PACKAGENAME", packageName);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Resolving first means an uninstalled store yields false instead of starting the intent.
      if (intent.resolveActivity(packageManager) != null) {
        context.startActivity(intent);
        return true;
      }
    } catch (ActivityNotFoundException e) {
      Log.w("JzdAppReview", "Huawei AppMarket startActivity failed", e);
    } catch (Exception e) {
      Log.w("JzdAppReview", "Huawei AppMarket explicit intent failed", e);
    }
    return false;
  }

  /**
   * 与 {@code url_launcher.launchUrl} 默认 {@code externalApplication} 一致。
   */
  public static boolean launchExternalUri(Activity activity, String uriStr) {
    // Unlike tryStartUri, no resolve check, NEW_TASK flag or BROWSABLE category is applied here.
    if (activity == null) {
      Log.w("JzdAppReview", "externalApplication style: no Activity (same as url_launcher launchUrl)");
      return false;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      Log.w("JzdAppReview", "externalApplication style failed: " + uriStr, e);
      return false;
    }
  }

  public static boolean tryStartUri(Context context, PackageManager packageManager, String uriStr) {
    try {
      Uri uri = Uri.parse(uriStr);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);

      // An unresolved intent returns false quietly so the caller tries the next candidate, and the
      // outer catch covers failures while parsing or building the intent.
      if (intent.resolveActivity(packageManager) == null) {
        return false;
      }

      try {
        context.startActivity(intent);
        return true;
      } catch (ActivityNotFoundException e) {
        Log.w("JzdAppReview", "startActivity ActivityNotFoundException for uri=" + uriStr, e);
        return false;
      }
    } catch (Exception e) {
      Log.w("JzdAppReview", "intent build/start failed uri=" + uriStr, e);
      return false;
    }
  }
}
