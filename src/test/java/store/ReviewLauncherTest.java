/*
 * Drives ReviewLauncher.openReviewPage under Robolectric. Each test sets the manufacturer with
 * ShadowBuild, makes store URIs resolvable or store packages installed, and then reads what was
 * started. The cases cover a maker's own store URI, the market details fallback, Huawei's explicit
 * AppDetail intent, the Heytap store started for a result, Honor's version-gated comment URI, and
 * inputs that start nothing.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReviewLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();

    private static ResolveInfo handler(String packageName) {
        // Builds the resolver entry returned for a matching intent; its activity is named after
        // the package plus ".Main".
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** Lets an installed store answer the given URI, as tryStartUri asks for it. */
    private void resolvable(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler("store.app"));
    }

    private void installed(String packageName, long versionCode) {
        // Registers a package with the given long version code; registering the same package again
        // replaces the earlier entry, which the Honor test relies on.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Intent started() {
        // Pops the next intent started through the application, so a second call that returns null
        // shows that only one activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aMakersStoreUriIsStartedInANewTask() {
        ShadowBuild.setManufacturer("samsung");
        resolvable("samsungapps://ProductDetail/" + pkg);
        // The generic market URI resolves too, yet the Samsung URI must be the one started, so the
        // maker's store is tried first.
        resolvable("market://details?id=" + pkg);

        ReviewLauncher.openReviewPage(app, null);

        Intent intent = started();
        assertEquals("samsungapps://ProductDetail/" + pkg, intent.getDataString());
        // The launcher is given the application rather than an activity, and the started intent
        // must carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(started());
    }

    @Test
    public void anUnmatchedMakerFallsBackToTheMarketDetails() {
        ShadowBuild.setManufacturer("Fairphone");
        resolvable("market://details?id=" + pkg);

        ReviewLauncher.openReviewPage(app, null);

        assertEquals("market://details?id=" + pkg, started().getDataString());
    }

    @Test
    public void huaweiGetsTheExplicitAppDetailIntent() {
        ShadowBuild.setManufacturer("HUAWEI");
        Intent detail = new Intent("com.huawei.appmarket.intent.action.AppDetail");
        detail.setPackage("com.huawei.appmarket");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(detail, handler("com.huawei.appmarket"));
        // An appmarket URI also resolves, but the explicit AppDetail intent is what gets started,
        // so it is chosen ahead of the URI.
        resolvable("appmarket://details?id=" + pkg);

        ReviewLauncher.openReviewPage(app, null);

        Intent intent = started();
        assertEquals("com.huawei.appmarket.intent.action.AppDetail", intent.getAction());
        assertEquals(pkg, intent.getStringExtra("APP_PACKAGENAME"));
    }

    @Test
    public void anOppoFamilyMakerWithAnActivityOpensTheHeytapStoreForResult() {
        ShadowBuild.setManufacturer("realme");
        // No URI is made resolvable here; only the installed Heytap package lets this case start
        // anything.
        installed("com.heytap.market", 84000);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Passing the activity as the second argument is what makes the launcher start the store
        // for a result, with request code 100.
        ReviewLauncher.openReviewPage(activity, activity);

        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.heytap.market", forResult.intent.getPackage());
        assertEquals("oaps://mk/developer/comment?pkg=" + pkg, forResult.intent.getDataString());
        assertEquals(100, forResult.requestCode);
    }

    @Test
    public void honorGetsTheCommentUriFromStoreVersion160036301() {
        ShadowBuild.setManufacturer("HONOR");
        resolvable("market://comment?id=" + pkg);
        resolvable("market://details?id=" + pkg);

        // Version 160036301 gets the comment URI and 160036300 gets details, so the threshold sits
        // exactly at 160036301.
        installed("com.hihonor.appmarket", 160036301);
        ReviewLauncher.openReviewPage(app, null);
        assertEquals("market://comment?id=" + pkg, started().getDataString());

        installed("com.hihonor.appmarket", 160036300);
        ReviewLauncher.openReviewPage(app, null);
        assertEquals("market://details?id=" + pkg, started().getDataString());
    }

    @Test
    public void nothingIsStartedWithoutAHandlerOrAContext() {
        // Samsung with no resolvable URI at all starts nothing, not even the market fallback.
        ShadowBuild.setManufacturer("samsung");
        ReviewLauncher.openReviewPage(app, null);
        assertNull(started());

        resolvable("market://details?id=" + pkg);
        // A null context starts nothing, even though the market URI now resolves.
        ReviewLauncher.openReviewPage(null, null);
        assertNull(started());
    }
}
