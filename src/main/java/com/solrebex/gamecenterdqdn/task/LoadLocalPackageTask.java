/*
 * Searches every storage location in the background for directories that MyApplication.parser
 * recognises as game packages, then reports them sorted. The installed package names are read once
 * and passed down the recursive walk. The walk drops a recognised package when its com is
 * installed and its id is either invalid or also installed. Each kept entity gets its path,
 * modification time and total size before the list goes to the callback on the main thread.
 */
package com.solrebex.gamecenterdqdn.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.solrebex.gamecenterdqdn.MyApplication;
import com.solrebex.gamecenterdqdn.entities.GpkConfigEntity;
import com.solrebex.gamecenterdqdn.entities.LocalPackageComparator;
import com.solrebex.gamecenterdqdn.utilities.Dev_Mounts;
import com.solrebex.lib.utilities.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadLocalPackageTask extends
        AsyncTask<Void, Void, ArrayList<GpkConfigEntity>> {
    private LoadLocalPackageCallback callback;

    public LoadLocalPackageTask(LoadLocalPackageCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<GpkConfigEntity> doInBackground(Void... params) {
        ArrayList<GpkConfigEntity> entities = new ArrayList<GpkConfigEntity>();

        ArrayList<String> apps = getAllApps();

        List<String> dirs = Dev_Mounts.getInstance().getAllStorageLocations();
        for (String dir : dirs) {
            loadZip(new File(dir), entities, apps);
        }

        if (TextUtil.isValidate(entities)) {
            Collections.sort(entities, new LocalPackageComparator());
        }

        return entities;
    }

    /**
     * The flags widen the query to packages that were uninstalled but kept their data, so those
     * names also count as installed when filtering.
     */
    public static ArrayList<String> getAllApps() {

        ArrayList<String> apps = new ArrayList<String>();

        List<PackageInfo> paklist = MyApplication.gAppContext
                .getPackageManager().getInstalledPackages(
                        PackageManager.GET_UNINSTALLED_PACKAGES
                                | PackageManager.GET_DISABLED_COMPONENTS);
        for (int i = 0; i < paklist.size(); i++) {
            apps.add(paklist.get(i).packageName);
        }

        return apps;
    }

    private void loadZip(File dir, ArrayList<GpkConfigEntity> entities,
            ArrayList<String> apps) {
        // Plain files are ignored; only directories are matched against the parser or searched
        // further.
        if (dir.isDirectory()) {
            GpkConfigEntity entity = MyApplication.parser
                    .hasGpk(dir.getName());
            // A recognised directory is not descended into, so packages nested inside it are never
            // found separately.
            if (entity != null) {
                // game has installed then exclude it
                if ((TextUtil.isValidate(entity.id) && !apps
                        .contains(entity.id)) || !apps.contains(entity.com)) {
                    // The entity is kept when its id is valid and not installed, or when its com
                    // is not installed. For example, an entity whose id is installed but whose com
                    // is absent is still listed.
                    entity.localPath = dir.getAbsolutePath();
                    entity.lastModified = dir.lastModified();
                    computeSize(dir, entity);
                    entities.add(entity);
                }
            } else {
                File[] subFiles = dir.listFiles();
                if (subFiles != null) {
                    for (int i = 0; i < subFiles.length; i++) {
                        loadZip(subFiles[i], entities, apps);
                    }
                }
            }

        }
    }

    /**
     * Adds the byte length of every file below dir to entity.size, so the total builds on whatever
     * size the entity already held.
     */
    private void computeSize(File dir, GpkConfigEntity entity) {
        if (dir.isDirectory()) {
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (int i = 0; i < subFiles.length; i++) {
                    computeSize(subFiles[i], entity);
                }
            }
        } else {
            entity.size += dir.length();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<GpkConfigEntity> result) {
        super.onPostExecute(result);
        // Runs on the main thread; the callback is called without a null check, so it must be
        // non-null.
        callback.onLocalPackageLoaded(result);
    }

}
