/*
 * Uses Robolectric's package manager and Build shadows to check InstallerStores.getStoreName. A
 * recorded installer maps to a store key or is returned as it is; with none recorded, the
 * manufacturer picks the key, and a brand such as Redmi maps to its maker's key.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InstallerStoresTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void installedBy(String installer) {
        // Sets one name as both the initiating and the installing package, so the test holds
        // whichever of the two getStoreName reads.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), installer, installer);
    }

    @Test
    public void aKnownInstallerGivesItsKeyAndAnUnknownOneItsPackageName() {
        installedBy("com.android.vending");
        assertEquals("google-play", InstallerStores.getStoreName(app));

        installedBy("org.example.store");
        assertEquals("org.example.store", InstallerStores.getStoreName(app));
    }

    @Test
    public void noInstallerGivesTheManufacturersKey() {
        ShadowBuild.setManufacturer("Redmi");
        assertEquals("xiaomi", InstallerStores.getStoreName(app));

        ShadowBuild.setManufacturer("Fairphone");
        assertEquals("fairphone", InstallerStores.getStoreName(app));
    }
}
