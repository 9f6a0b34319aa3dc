/*
 * Checks that MutiAppPreventManager fails before init, and that after init it names the installed
 * multi-open apps by display name, filling that list in asynchronously. It also checks that files
 * folders nested in another app's data path or in a clone folder count as running in a clone.
 */
package com.ixmenix.utils.mutiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MutiAppPreventManagerTest {

    @Test
    public void detectsMultiOpenContainersAndInstalledApps() throws Exception {
        MutiAppPreventManager manager = MutiAppPreventManager.getInstance();
        // Calling isCloneBody before any init is expected to throw a NullPointerException.
        assertThrows(NullPointerException.class, manager::isCloneBody);

        Application application = RuntimeEnvironment.getApplication();
        PackageInfo parallel = new PackageInfo();
        parallel.packageName = "com.lbe.parallel";
        // Installs a package the manager is expected to recognise; the JSON array it later reports
        // holds that app's display name.
        shadowOf(application.getPackageManager()).installPackage(parallel);
        manager.init(application);
        assertFalse(manager.isCloneBody());
        // The list starts out null and is filled in later, so this polls every 100 ms for up to
        // five seconds.
        for (int i = 0; i < 50 && manager.getInstalledMutiApp() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("[\"平行空间\"]", manager.getInstalledMutiApp());

        // Calling init again replaces the application, and a files folder under another package's
        // data folder must count as a clone.
        manager.init(new Application() {
            @Override
            public File getFilesDir() {
                return new File("/data/data/com.lody.virtual/data/com.ixmenix.utils/files");
            }
        });
        assertTrue(manager.isCloneBody());
        manager.init(new Application() {
            @Override
            public File getFilesDir() {
                return new File("/data/user/0/com.example.box/clone/0/com.ixmenix.utils/files");
            }
        });
        assertTrue(manager.isCloneBody());
    }
}
