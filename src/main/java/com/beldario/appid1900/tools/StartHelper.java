/*
 * Prepares offline map and database files at app start. It copies the bundled world map into
 * internal storage and unpacks the main expansion OBB into the helper's map folder. It checks that
 * the per-appId map exists and matches its .md5 sidecar files, that there is enough free space,
 * and what the stored database version is. Folder names and build-date preference keys depend on
 * the current appId, which updateAppId can change between calls. Unzipping reports each extracted
 * file name to the abstract updateZipStatus, so a subclass can show progress.
 */
package com.beldario.appid1900.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid1900.database.VersionTable;
import com.beldario.appid1900.helper.FlurryUtil;
import com.beldario.appid1900.helper.Helper;
import com.beldario.appid1900.helper.MyPreferencesManager;
import com.beldario.appid1900.helper.Settings;
import com.beldario.appid1900.helper.V4Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class StartHelper {

    public static final String TAG = "StartHelper";
    private static final String MAIN = "main";
    public static final String PATCH = "patch";
    private Helper helper;
    private Context context;
    private MyPreferencesManager myPreferencesManager;
    /**
     * Part of every map folder name, map file name and build-date key; updateAppId changes it for
     * later calls only.
     */
    private String appId = "";

    public StartHelper(Context context, String appId, MyPreferencesManager myPreferencesManager){
        this.appId = appId;
        this.context = context;
        this.helper = new Helper(context);
        this.myPreferencesManager = myPreferencesManager;
    }

    public void updateAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Streams the asset in 1 KB chunks to files/world.map, overwriting any existing copy; an
     * IOException is only logged, so callers learn the outcome through checkIsWorldMapExists.
     */
    public void copyWorldMap() {

        InputStream myInput = null;
        OutputStream myOutput = null;
        String outFileName = "";
        try {
            myInput = context.getAssets().open("world.map");

            outFileName = context.getFilesDir() +
                    File.separator + "world.map";

            myOutput = new FileOutputStream(outFileName);


            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myOutput = null;
            myInput.close();
            myInput = null;
        } catch (IOException e) {
            Log.d(TAG, "IOException");
        } finally {
            // Only streams left open by a failure are still set here.
            IOUtils.closeQuietly(myOutput);
            IOUtils.closeQuietly(myInput);
        }
    }

    public boolean checkIsWorldMapExists() {
        String outFileName = context.getFilesDir() +
                File.separator + "world.map";
        File file = new File(outFileName);
        if (file.exists()) {
            Log.d(TAG, "World map exist");
            return true;
        }
        return false;
    }

    /**
     * Both the folder and the map file inside it must exist; with appId "12" that is
     * offlineMap12-gh/offlineMap12.map under the helper's folder, joined without an added
     * separator.
     */
    public boolean checkIsMapExists() {
        File file = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");
        if(file.isDirectory()){
            File file2 = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh/" + "offlineMap" + appId  +".map");
            if(file2.exists()){
                Log.d(TAG, "Map exist");
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order and the first decisive one wins. No folder, an unreadable listing or no
     * .md5 files at all count as valid. A required-V4 map that is not V4, or a file without its
     * .md5 partner, counts as invalid. Then every .md5 file's text must equal the hex MD5 of the
     * file named without ".md5"; the comparison is exact, so trailing whitespace in a .md5 file
     * makes it fail.
     */
    public boolean checkIsMapFilesValid(){
        File folder = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");
        if(folder.isDirectory()){
            File[] listOfFiles = folder.listFiles();
            if(listOfFiles == null){
                Log.d(TAG, "No folder");
                return true;
            }
            if(V4Helper.isMapMustV4(appId) && !V4Helper.isV4Map(appId, helper.getMobotexFolder())){
                Log.d(TAG, "Map should be V4, but this is V3 map.");
                return false;
            }
            if(!isHaveMd5Files(listOfFiles)){
                Log.d(TAG, "No md5 files");
                return true;
            }
            if(!isAllFilesHavePair(listOfFiles)){
                Log.d(TAG, "Not all files have pair");
                return false;
            }
            for (File file : listOfFiles) {
                if (file.getAbsolutePath().endsWith(".md5")) {
                    File originalFile = null;
                    try {
                        originalFile = new File(file.getAbsolutePath().replace(".md5", ""));
                        // calculateMD5 returns null when it cannot open the file, which never
                        // equals the text, and its RuntimeException on a read error lands in the
                        // catch below; both report invalid.
                        if (!FileUtils.readFileToString(file).equals(calculateMD5(originalFile))) {
                            Log.d(TAG, "Invalid md5. Sent md5: " + FileUtils.readFileToString(file) + ", generated md5: " + calculateMD5(originalFile) + ". File: " + originalFile.getAbsolutePath());
                            return false;
                        }
                    } catch (Exception e){
                        FlurryUtil.onError(StartHelper.class.getSimpleName(), "checkIsMapFilesValid", e);
                        Log.d(TAG, "Invalid md5: " + e.getMessage());
                        return false;
                    }
                }
            }
        }
        Log.d(TAG, "Md5 is valid !!!");
        return true;
    }

    /**
     * Every non-.md5 entry, directories included, needs a sibling named with .md5 appended, e.g.
     * offlineMap12.map needs offlineMap12.map.md5; .md5 files themselves need no partner.
     */
    private boolean isAllFilesHavePair(File[] files) {
        for(File file: files){
            if(!file.getAbsolutePath().endsWith(".md5") && !(new File(file.getAbsolutePath() + ".md5").exists())){
                return false;
            }
        }
        return true;
    }

    private boolean isHaveMd5Files(File[] files) {
        for(File file: files){
            if(file.getAbsolutePath().endsWith(".md5")){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the digest as 32 lowercase hex digits, or null if MD5 is unavailable or the file
     * cannot be opened.
     */
    private String calculateMD5(File originalFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(originalFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // BigInteger drops leading zero digits, so a digest starting with byte 0x0a yields 31
            // characters; the format pads on the left with spaces, and replacing them gives the
            // 32-character "0a..." form that the .md5 files are compared with.
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Does nothing when no main OBB is found, since the empty path makes a File that does not
     * exist; the build date is recorded only after every entry has unpacked.
     */
    public void copyMap() {

        String expansionPath = getAPKExpansionFiles(MAIN);

        Log.d(TAG, "expansionPath: " + expansionPath);

        File expansionFile = new File(expansionPath);

        if (expansionFile.exists()) {
            if (startUnZip(expansionFile)) {
                setMapDate();
                Log.d(TAG, "Map copied success");
            }
        }
        Log.d(TAG, "Map not copied");
    }

    public boolean isObbMapExist() {
        String expansionPath = getAPKExpansionFiles(MAIN);

        File expansionFile = new File(expansionPath);

        Log.d(TAG, "expansionFile: " + expansionFile);

        Log.d(TAG, "expansionFile.exists(): " + expansionFile.exists());

        if (expansionFile.exists()) {
            return true;
        }
        return false;
    }

    private boolean startUnZip(File obb) {
        if (unzipFile(obb, helper.getMobotexFolder())) {
            return true;
        }
        return false;
    }

    /**
     * Needs available external storage of at least 1.5 times the stored map size in bytes: a 200
     * MB map (209715200) needs 314572800 bytes free. A missing or unparseable size counts as 0,
     * which passes whenever storage is mounted; unmounted storage shows a toast and fails.
     */
    public boolean isHaveFreeSpace() {
        float mapFileSize = getMapDataSize();
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double sdAvailSize = (double) stat.getBlockSize() * (double) stat.getAvailableBlocks();
            Log.d(TAG, "Всего места: " + (long) sdAvailSize / 1024 / 1024);
            Log.d(TAG, "Нужно места: " + ((mapFileSize / 1024) / 1024) * 1.5);
            //One and a half times the file size
            if (sdAvailSize < (mapFileSize * 1.5)) {
                return false;
            }
        } else {
            Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Get offline map size from preferences
     */
    private float getMapDataSize() {
        final String keyForMapSize = "offline_map_file_size_v3";
        String mapSize = myPreferencesManager.loadStringPreferences(keyForMapSize);
        float size = 0;
        // Null, empty and non-numeric values all give 0.
        if (mapSize != null && !mapSize.equals("")) {
            try {
                size = Float.parseFloat(mapSize);
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        return size;
    }

    /**
     * Copies the server build date for the current appId into the device key, e.g.
     * map_build_date_v3_server_12 to map_build_date_v3_device_12; an empty date leaves the device
     * value unchanged.
     */
    private void setMapDate() {
        String date = myPreferencesManager.loadStringPreferences("map_build_date_v3_server_" + appId);
        if (!date.isEmpty()) {
            myPreferencesManager.saveStringPreferences("map_build_date_v3_device_" + appId, date);
        }
    }

    /**
     * Builds the patch OBB path under Android/obb/<package> without checking that the file exists,
     * unlike getAPKExpansionFiles.
     */
    public String getObbDBPath() {
        String packageName = context.getPackageName();
        String path = android.os.Environment.getExternalStorageDirectory().toString() + "/Android/obb/"
                + packageName;
        return path + File.separator + PATCH + ".173." + packageName + ".obb";
    }

    /**
     * Returns Android/obb/<package>/<mainOrPatch>.173.<package>.obb under external storage. It
     * returns an empty string when storage is not mounted, the folder is missing or the path is
     * not a regular file.
     */
    public String getAPKExpansionFiles(String mainOrPatch) {
        String packageName = context.getPackageName();
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + "/Android/obb/"
                    + packageName);
            Log.d(TAG, "expPath =  " + expPath);
            if (expPath.exists()) {
                path = expPath + File.separator + mainOrPatch +
                        ".173." + packageName + ".obb";
                if (new File(path).isFile()) {
                    return path;
                }
            }
        }
        return "";
    }

    /**
     * Extracts entries in the zip's own order and returns false on the first exception, including
     * a rejected entry path or a directory that cannot be created; entries written before that
     * stay on disk. A null location means the zip's own folder.
     */
    private boolean unzipFile(File zipFileName, String location) {
        if (location == null) {
            location = zipFileName.getParent();
        }
        try (ZipFile zipfile = new ZipFile(zipFileName)) {

            for (Enumeration<?> e = zipfile.entries(); e.hasMoreElements(); ) {
                unzipEntry(zipfile, (ZipEntry) e.nextElement(), location);
            }

            return true;

        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without the write-storage permission on Android 6 and later, or with no database file name,
     * the answer is false before any database is opened. A missing version table or an empty
     * result counts as version 0, so a minVersion of 0 or lower then passes.
     */
    public boolean isDbExistAndVersionAtLeast (int minVersion){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        String mainDbFileName = new Settings().getDbFileName(context, StartHelper.class.getSimpleName());
        Log.d(TAG, "mainDbFileName: " + mainDbFileName);
        if(mainDbFileName.isEmpty()){
            return false;
        }
        VersionTable version = new VersionTable(context, mainDbFileName);
        int currentVersion = 0;
        if(version.isTableExistsWithoutCreating()){
            String[] names = {"sqlite"};
            SparseArray<HashMap<String, String>> results = version.select(names);
            if(results != null && results.size() != 0){
                // SparseArray.get(0) looks up key 0, not the first position; a non-numeric value
                // throws NumberFormatException.
                currentVersion = Integer.valueOf(results.get(0).get("sqlite"));
            }
        }
        version.closeDatabase();

        Log.d(TAG, "currentVersion: " + currentVersion);

        return currentVersion >= minVersion;
    }

    /**
     * Directory entries only create their folder. File entries create a missing parent, report the
     * entry name to updateZipStatus before any bytes are written, then copy, with both streams
     * closed by the try block.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

        if (entry.isDirectory()) {
            File dir = resolveEntryFile(outputDir, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        updateZipStatus(entry.toString());


        try (BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            IOUtils.copy(inputStream, outputStream);
        }

    }

    /**
     * Rejects entry names that resolve outside outputDir after canonicalisation: with outputDir
     * /a/b, "../x" becomes /a/x and throws. The appended separator keeps a sibling such as /a/bc
     * from passing as a prefix of /a/b.
     */
    private static File resolveEntryFile(String outputDir, String entryName) throws IOException {
        File target = new File(outputDir, entryName);
        String basePath = new File(outputDir, "").getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    /**
     * Throws when mkdirs fails, which unzipFile's catch turns into a false result.
     */
    private void createDir(File dir) {
        Log.d(TAG, "Creating dir " + dir.getName());
        if (!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }

    /**
     * Called on whichever thread runs copyMap, once per file entry and never for directory
     * entries.
     */
    public abstract void updateZipStatus(String fileName);
}
