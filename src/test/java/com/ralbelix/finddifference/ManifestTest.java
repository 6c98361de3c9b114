/*
 * Checks under Robolectric that the manifest declares the KW_SDK_BROADCAST permission: looking it
 * up by name through the package manager must return an entry with that same name.
 */
package com.ralbelix.finddifference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void broadcastPermissionIsDeclared() throws Exception {
        assertEquals(Manifest.permission.KW_SDK_BROADCAST, RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(Manifest.permission.KW_SDK_BROADCAST, 0).name);
    }
}
