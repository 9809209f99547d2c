/*
 * Finds APK and game archive files on storage in the background, describes each one and hands the
 * sorted list to a callback. The search options are read once, at construction: whether to include
 * APKs, and a minimum zip size in MB. A FULL scan walks each storage root completely. A SIMPLE
 * scan checks files at most two folders deep, then walks the custom dirs recorded in
 * MyApplication. After sorting, each archive goes to UnzipUtil.fetchApk with the cache dir as
 * target, and ApkHelper adds details from any APK found.
 */
package com.solrebex.gamecenterdqdn.task;

import android.os.AsyncTask;

import com.solrebex.gamecenterdqdn.MyApplication;
import com.solrebex.gamecenterdqdn.entities.LoadZipActionType;
import com.solrebex.gamecenterdqdn.entities.LocalZipComparator;
import com.solrebex.gamecenterdqdn.entities.LocalZipEntity;
import com.solrebex.gamecenterdqdn.module.settings.SettingsPrefsFragement;
import com.solrebex.gamecenterdqdn.utilities.ApkHelper;
import com.solrebex.gamecenterdqdn.utilities.Dev_Mounts;
import com.solrebex.gamecenterdqdn.utilities.FileUtilities;
import com.solrebex.gamecenterdqdn.utilities.UnzipUtil;
import com.solrebex.lib.utilities.TextUtil;
import com.solrebex.lib.utilities.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadLocalZipTask extends
        AsyncTask<Void, Void, ArrayList<LocalZipEntity>> {
    private LoadLocalZipCallback callback;
    private LoadZipActionType type;
    private boolean isSearchApk;
    /**
     * Minimum zip size in whole megabytes: 20 when the limit setting is on, 0 when it is off.
     */
    private int searchZipLimit;

    public LoadLocalZipTask(LoadLocalZipCallback callback, LoadZipActionType type) {
		this.callback = callback;
		this.type = type;
		// Settings changed after this task is created do not affect it.
		isSearchApk=MyApplication.getBooleanFromSharedPreferences(SettingsPrefsFragement.SEARCH_APK, true);
		searchZipLimit=MyApplication.getBooleanFromSharedPreferences(SettingsPrefsFragement.SEARCH_ZIP_LIMIT, true) ? 20 : 0;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<LocalZipEntity> doInBackground(Void... params) {

        // Deletes the file at the cached APK path, if present, before any archive is examined.
        File file = new File(FileUtilities.getCachedApk());
        if (file.exists()) {
            file.delete();
        }
        ArrayList<LocalZipEntity> entities = new ArrayList<LocalZipEntity>();

        List<String> dirs = Dev_Mounts.getInstance().getAllStorageLocations();
        for (String dir : dirs) {
            // depth first search
            if (type == LoadZipActionType.FULL) {
                loadZip(new File(dir), entities);
            } else {
                // only the top levels of each storage location
               
                  loadSimpleZip(new File(dir), entities);
            }
        }

        // Custom dirs are walked recursively only in SIMPLE mode.
        if (type == LoadZipActionType.SIMPLE) {
            for (String dir : MyApplication.getCustomDirs()) {
                // depth first search
                Trace.d("load custom dir:" + dir);
                loadZip(new File(dir), entities);
            }

        }

        if (TextUtil.isValidate(entities)) {
            Collections.sort(entities, new LocalZipComparator());
        }

        // checkFile stored names in lower case, so these suffix checks match whatever the file's
        // original case.
        for (LocalZipEntity entity : entities) {

            String path = entity.getPath();
            String name = entity.getName();
            if (name.endsWith(".zip") || name.endsWith(".npk")
                    || name.endsWith(".lpk") || name.endsWith("mpk")
                    || name.endsWith("tpk")) {
                UnzipUtil zipUtil = new UnzipUtil(path,
                        FileUtilities.getCachedDir());
                // APK info is read only when fetchApk succeeds and leaves a usable APK path on the
                // entity.
                if (zipUtil.fetchApk(entity)) {
                    if (TextUtil.isValidate(entity.getApkPath())) {
                        ApkHelper.fetchInfo(entity.getApkPath(), entity);
                    }
                }

            } else if (name.endsWith(".apk")) {
                ApkHelper.fetchInfo(path, entity);
            }
        }

        return entities;
    }

    @Override
    protected void onPostExecute(ArrayList<LocalZipEntity> result) {
        super.onPostExecute(result);
        callback.onLocalZipLoaded(result);
    }

    /**
     * The cache dir is skipped by exact absolute path, so files extracted there are not listed
     * again as results.
     */
    private void loadZip(File dir, ArrayList<LocalZipEntity> entities) {
        if (dir.isDirectory()) {// dont search cached dir
            if (dir.getAbsolutePath().equals(FileUtilities.getCachedDir())) {
                return;
            }
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (int i = 0; i < subFiles.length; i++) {
                    loadZip(subFiles[i], entities);
                }
            }

        } else {
            checkFile(dir, entities);
        }
    }

    private void checkFile(File dir, ArrayList<LocalZipEntity> entities) {
        // Files that cannot be both read and written are skipped without notice.
        if (dir.exists() && dir.canRead() && dir.canWrite()) {
            String name = dir.getName().toLowerCase();
            if (TextUtil.isValidate(name)) {
                // Only zips face the size limit, measured in truncated megabytes. With the limit
                // on, a 19.9 MB zip counts as 19 and is left out, while a 20 MB zip is kept. APKs
                // are included only when APK search is on.
                if ((isSearchApk && name.endsWith(".apk"))
                        || (name.endsWith(".zip") && (dir.length() / 1024 / 1024) >= searchZipLimit)
                        || name.endsWith(".npk") || name.endsWith(".lpk")
                        || name.endsWith(".tpk") || name.endsWith(".mpk")) {
                    LocalZipEntity entity = new LocalZipEntity();
                    entity.setName(name);
                    entity.setPath(dir.getAbsolutePath());
                    // Size label examples: 5,500,000 bytes gives 5MB, while 800,000 bytes is under
                    // 1 MB and gives 781KB.
                    if ((dir.length() / 1024 / 1024) != 0) {
                        entity.setSize(dir.length() / 1024 / 1024 + "MB");
                    } else {
                        entity.setSize(dir.length() / 1024 + "KB");
                    }
                    entity.setLastModify(dir.lastModified());

                    entities.add(entity);
                }

            }
        }
    }

    /**
     * Checks files in the root itself and hands each subfolder to loadSimpleZip1.
     */
    private void loadSimpleZip(File dir, ArrayList<LocalZipEntity> entities) {
        if (dir.isDirectory()) {
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (int i = 0; i < subFiles.length; i++) {
                    loadSimpleZip1(subFiles[i], entities);
                }
            }

        } else {
            checkFile(dir, entities);
        }
    }

    /**
     * Checks files one folder down and hands subfolders to loadSimpleZip2. That method checks only
     * their files and stops, so nothing deeper than root/a/b/file is seen.
     */
    private void loadSimpleZip1(File dir, ArrayList<LocalZipEntity> entities) {
        if (dir.isDirectory()) {
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (int i = 0; i < subFiles.length; i++) {
                    loadSimpleZip2(subFiles[i], entities);
                }
            }

        } else {
            checkFile(dir, entities);
        }
    }

    private void loadSimpleZip2(File dir, ArrayList<LocalZipEntity> entities) {
        if (!dir.isDirectory()) {
            checkFile(dir, entities);
        }
    }

}
