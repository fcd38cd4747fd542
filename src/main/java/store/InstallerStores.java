/*
 * Works out a short label for where the app was installed from. getStoreName delegates to
 * resolveStoreName, which asks getInstallerPackage for the installing package. A known package is
 * mapped through MARKET_IDS, an unlisted installer is returned as it stands, and a null or blank
 * installer falls back to getManufacturerKey, which folds the device maker into a brand key.
 */
package store;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class InstallerStores {

    /**
     * This is a read-only map from installer package name to store label, and several packages
     * share one label, such as both system package installers mapping to "installer".
     */
    public static final Map<String, String> MARKET_IDS;

  static {
    Map<String, String> map = new HashMap<>();

    map.put("com.huawei.appmarket", "huawei");
    map.put("com.huawei.gamecenter", "huawei-game");
    map.put("com.xiaomi.market", "xiaomi");
    map.put("com.xiaomi.gamecenter", "xiaomi-game");
    map.put("com.vivo.appstore", "vivo-gl");
    map.put("com.vivo.gamecenter", "vivo-game");
    map.put("com.bbk.appstore", "vivo");
    map.put("com.oppo.market", "oppo");
    map.put("com.heytap.market", "oppo");
    map.put("com.oppo.gamecenter", "oppo-game");
    map.put("com.hihonor.appmarket", "honor");
    map.put("com.hihonor.gamecenter", "honor-game");
    map.put("com.meizu.mstore", "meizu");
    map.put("com.meizu.gamecenter", "meizu-game");
    map.put("com.sec.android.app.samsungapps", "samsung");
    map.put("com.samsung.android.game.gamezone", "samsung");

    // third party stores
    map.put("com.tencent.android.qqdownloader", "yingyongbao");
    map.put("com.qihoo.appstore", "360");
    map.put("com.wandoujia.phoenix2", "wandoujia");
    map.put("com.baidu.appsearch", "baidu");
    map.put("com.taobao.appcenter", "ali");
    map.put("com.dragon.android.pandaspace", "91");
    map.put("com.coolapk.market", "coolapk");
    map.put("com.zhuoyi.appstore.lite", "zhuoyi");

    // others
    map.put("com.android.vending", "google-play");
    map.put("com.apkpure.aegon", "apkpure");
    map.put("com.taptap", "taptap-gl");
    map.put("com.amazon.venezia", "amazon");
    map.put("com.aptoide.pt", "aptoide");

    // system package installer
    map.put("com.android.packageinstaller", "installer");
    map.put("com.google.android.packageinstaller", "installer");

    MARKET_IDS = Collections.unmodifiableMap(map);
  }

    public static String getStoreName(Context context) {
        return resolveStoreName(context);
    }

    public static String resolveStoreName(Context context) {
        String installerPackage = getInstallerPackage(context);

        // Null and blank installer names are treated alike and fall through to the manufacturer
        // key.
        if (installerPackage != null && !installerPackage.isBlank()) {
            String storeName = MARKET_IDS.get(installerPackage);
            return storeName != null ? storeName : installerPackage;
        }

        return getManufacturerKey();
    }

    public static String getManufacturerKey() {
        // Matching is by substring on the maker name lowercased with Locale.ROOT, so sub-brands
        // fold into their parent's key. The first match wins, and an unknown maker is returned
        // lowercased.
        String m = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (m.contains("xiaomi") || m.contains("redmi")) return "xiaomi";
        if (m.contains("huawei")) return "huawei";
        if (m.contains("honor")) return "honor";
        if (m.contains("vivo") || m.contains("iqoo")) return "vivo";
        if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus")) return "oppo";
        if (m.contains("meizu")) return "meizu";
        if (m.contains("samsung")) return "samsung";
        return m;
    }

    public static String getInstallerPackage(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        // On API 30 and later the install-source API is tried first. The older
        // getInstallerPackageName call is used only if that throws or gives no info object, and
        // null means neither produced an answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InstallSourceInfo sourceInfo = pm.getInstallSourceInfo(packageName);
                if (sourceInfo != null) {
                    return sourceInfo.getInstallingPackageName();
                }
            } catch (Exception ignored) {}
        }

        try {
            return pm.getInstallerPackageName(packageName);
        } catch (Exception ignored) {}

        return null;
    }
}
