/*
 * Checks that the manifest Robolectric loads agrees with the generated BuildConfig on the package
 * name, the version name and the version code.
 */
package com.dratetec.lastHeroes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildConfigTest {

    @Test
    public void theManifestSaysWhatBuildConfigSays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(BuildConfig.APPLICATION_ID, info.packageName);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        // getLongVersionCode returns a long, so the int VERSION_CODE is widened and
        // assertEquals(long, long) is the overload that runs.
        assertEquals(BuildConfig.VERSION_CODE, info.getLongVersionCode());
    }
}
