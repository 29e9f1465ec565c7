/*
 * Tests two StartHelper start-up checks against real files: the database version gate and the md5
 * check of the offline map files.
 */
package com.beldario.appid1900.tools;

import android.Manifest;

import com.beldario.appid1900.TestHost;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartHelperTest {

    /**
     * updateZipStatus gets an empty body, so the checks run without its effects.
     */
    private static StartHelper startHelper() {
        return new StartHelper(TestHost.app(), "1900", new MyPreferencesManager(TestHost.app())) {
            @Override
            public void updateZipStatus(String fileName) {
            }
        };
    }

    @Test
    public void databaseVersionGate() throws Exception {
        TestHost.device();
        StartHelper startHelper = startHelper();
        // No data is installed yet, so even version 9 fails.
        assertFalse(startHelper.isDbExistAndVersionAtLeast(9));

        // the installed database has version 10
        TestHost.installData();
        assertTrue(startHelper.isDbExistAndVersionAtLeast(9));
        assertTrue(startHelper.isDbExistAndVersionAtLeast(10));
        // The threshold is inclusive: with the database at version 10, a minimum of 10 passes and
        // 11 fails.
        assertFalse(startHelper.isDbExistAndVersionAtLeast(11));

        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write permission on external storage the gate fails even though the database
        // exists.
        assertFalse(startHelper.isDbExistAndVersionAtLeast(9));
    }

    @Test
    public void mapFilesCheckedAgainstTheirMd5() throws Exception {
        TestHost.installData();
        StartHelper startHelper = startHelper();
        File folder = new File(new Helper(TestHost.app()).getMobotexFolder() + "offlineMap1900-gh");
        File map = new File(folder, "offlineMap1900.map");
        assertTrue(startHelper.checkIsMapFilesValid());

        FileUtils.writeStringToFile(map, "changed", true);
        // Appending text to the map file breaks its md5 match.
        assertFalse(startHelper.checkIsMapFilesValid());

        // a file without its .md5 pair
        new File(folder, "offlineMap1900.map.md5").delete();
        // With the map's .md5 deleted while other .md5 files remain, the check fails.
        assertFalse(startHelper.checkIsMapFilesValid());

        // a map without any .md5 file is taken as it is
        for (File file : folder.listFiles()) {
            if (file.getName().endsWith(".md5")) {
                file.delete();
            }
        }
        // Once no .md5 file is left at all, the map files pass unchecked.
        assertTrue(startHelper.checkIsMapFilesValid());
    }
}
