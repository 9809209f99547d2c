/*
 * Unzips one archive into a target directory in the background, shows progress in a
 * ProgressDialog, and passes the result list to a callback. The unzip listener reports the current
 * entry name and a progress value from the worker thread. onProgressUpdate combines them into the
 * dialog message on the main thread. After a valid result, the archive's parent folder may be
 * saved as a custom dir, so that later SIMPLE scans in LoadLocalZipTask search it.
 */
package com.solrebex.gamecenterdqdn.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solrebex.gamecenterdqdn.MyApplication;
import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.utilities.Dev_Mounts;
import com.solrebex.gamecenterdqdn.utilities.OnUnzipProgressChangedListener;
import com.solrebex.gamecenterdqdn.utilities.TranslateUtil;
import com.solrebex.gamecenterdqdn.utilities.UnzipUtil;
import com.solrebex.lib.utilities.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnzipLocalZipTask extends
        AsyncTask<Void, Integer, ArrayList<String>> {
    private UnzipLocalZipCallback callback;
    private ProgressDialog dialog;
    private String path;
    private String target;
    private String name;
    /**
     * Written by the listener on the worker thread and read in onProgressUpdate on the main
     * thread.
     */
    private String mProcessedName;

    public UnzipLocalZipTask(ProgressDialog dialog, String name, String path,
            String target, UnzipLocalZipCallback callback) {
        this.path = path;
        this.target = target;
        this.callback = callback;
        this.dialog = dialog;
        this.name = name;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is shown before work starts and is dereferenced without a check here, so
        // callers must supply one.
        dialog.setMessage(TranslateUtil.translate(
                R.string.unzipping_progress, name, "0%"));
        dialog.show();
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        UnzipUtil unzip = new UnzipUtil(path, target);
        unzip
                .setProgressChangedListener(new OnUnzipProgressChangedListener() {

                    @Override
                    public void onProgressChanged(int percent, int type) {
                        // Sends the value and its type as two varargs, which arrive as values[0]
                        // and values[1] in onProgressUpdate.
                        publishProgress(percent, type);
                    }

                    @Override
                    public void onProgressNameChanged(String name) {
                        mProcessedName = name;
                    }
                });
        ArrayList<String> result = unzip.unzips();
        if (TextUtil.isValidate(result)) {

            cacheDir();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        super.onPostExecute(result);
        callback.onUnzipped(result);
    }

    private void cacheDir() {
        List<String> dirs = Dev_Mounts.getInstance().getAllStorageLocations();

        File file = new File(this.path);

        // absolutePath
        // =/storage/41D7-16F6/Download/R450/Super万火之源SP1/Super_火之源_dqdn_update_102.lpk
        // parentPath =/storage/41D7-16F6/Download/R450/Super万火之源SP1
        File dir1 = file.getParentFile();
        // parentPath =/storage/41D7-16F6/Download/R450
        File dir2 = dir1.getParentFile();
        // Saves the parent only if neither it nor its own parent is a storage root. With root
        // /storage/X, an archive at /storage/X/a/f.zip is skipped because its grandparent is the
        // root, while /storage/X/a/b/c/f.zip adds /storage/X/a/b/c.
        if (!dirs.contains(dir1.getAbsolutePath())
                && !dirs.contains(dir2.getAbsolutePath())) {

            MyApplication.addCustomDir(dir1.getAbsolutePath());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (dialog != null && dialog.isShowing()) {
            // A non-zero type shows the value with an M suffix; zero shows it as a percentage.
            if (values[1] != 0) {
                dialog.setMessage(TranslateUtil.translate(
                        R.string.unzipping_progress, mProcessedName, values[0]
                                + "M"));
            } else {

                dialog.setMessage(TranslateUtil.translate(
                        R.string.unzipping_progress, mProcessedName, values[0]
                                + "%"));
            }

        }

    }

}
