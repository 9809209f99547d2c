/*
 * Runs one download on its own thread: run fills in the file size if it is unknown, splits the
 * file into equal parts, one per DbConfig.HideEnum value, and starts a DoingThread for each
 * unfinished part. Workers report bytes through update, which records per-part positions and total
 * progress in the shared DownloadEntry and saves them when the percentage rises. The poll loop
 * restarts failed workers. Once none is running, it acts on the volatile action flag set by pause,
 * pauseByNet or detach, or reports success when progress equals the file size.
 */
package com.solrebex.gamecenterdqdn.download;

import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.solrebex.gamecenterdqdn.utilities.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DoingDefendTask extends Thread {

    private static final String TAG="FileDownloadTask";
    protected DownloadEntry mEntry;
    /**
     * Action codes from DataChanger: update while running, then pause, interrupt or detach. Other
     * threads set them and the poll loop reads them.
     */
    protected volatile int action = DataChanger.update;
    /**
     * Percentage before the latest update call, compared with the new one to decide whether to
     * save.
     */
    private int percent;
    /**
     * Bytes per part: the file size divided by the part count, rounded up.
     */
    private int block;
    /**
     * One slot per part, indexed like the entry's data map; null where no worker was started.
     */
    private DoingThread[] threads;
    private DataChanger mChanger;
    private DownloadService mService;
    private DbOperater mDbOperater;

    public DoingDefendTask(DownloadService service, DownloadEntry downloadModel) {
        this.mService = service;
        this.mEntry = downloadModel;
        mDbOperater = DbOperater.getInstance(service);
        mChanger = DataChanger.getInstance();
    }

    @Override
    public void run() {
        init();
        doing();

    }

    private void init() {
        threads = new DoingThread[DbConfig.HideEnum.values().length];

        // The size is fetched through Utils.requestFileSize only when the entry has none, and
        // listeners get the new size at once.
        if(mEntry.fileSize<=0){
            mEntry.fileSize = Utils.requestFileSize(mEntry);
            DataChanger.getInstance().changeData(mService, mEntry, DataChanger.update, this);
        }
        ContentValues values = new ContentValues();
        // The size is written to the database even when it was already known.
        values.put(DbConfig.ColumnEnum.fileSize.getKey(),mEntry.fileSize);
        mDbOperater.update(values, mEntry.id);
        Utils.print(TAG, "文件原始的长度" + mEntry.fileSize);
        Utils.print(TAG, "已经下载的长度"+ mEntry.progress);
        // Ceiling division. For size 10 over 3 parts, 10 % 3 is 1, so block is 10 / 3 + 1 = 4.
        block = (mEntry.fileSize % threads.length) == 0 ? mEntry.fileSize / threads.length : mEntry.fileSize / threads.length + 1;
    }

    private void doing() {
        // Any exception while opening the file, starting workers or polling marks the entry failed
        // in the database and reports fail to DataChanger.
        try {
            openAccessFile();
            creatDoingThread();
            checkDownloadResult();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            updateDbByAction(StatusEnum.fail);
            mChanger.changeData(mService, mEntry, DataChanger.fail, this);
        }
    }

    private void openAccessFile() throws FileNotFoundException, IOException {
        RandomAccessFile randOut = new RandomAccessFile(mEntry.path, "rw");  //以可读可写的方式打开文件
        try {
            // With a size of 0 or less the file keeps its current length; the file is closed even
            // if setLength throws.
            if (mEntry.fileSize > 0) {
                randOut.setLength(mEntry.fileSize);  //设置文件的长度和资源文件长度一样
            }
        } finally {
            randOut.close();
        }
    }

    private void creatDoingThread() {
        int length = threads.length;
        for (int i = 0; i < length; i++) {
            int downLength = mEntry.data.get(i);
            // A part gets a worker, starting from its saved position, only while it holds less
            // than a full block and the whole file is still incomplete.
            if (downLength < block && mEntry.progress < mEntry.fileSize) {  //该子线程还没有下载完成
                threads[i] = new DoingThread(this, downLength, block, i);
                threads[i].setPriority(7);
                threads[i].start();
            } else {
                threads[i] = null;
            }

        }
    }

    /**
     * Polls every 800 ms until no started worker is unfinished. A worker reporting -1 is replaced
     * from its saved position, but only while action is still update.
     */
    private void checkDownloadResult() throws InterruptedException {
        int length = threads.length;
        boolean notFinish = true;
        while (notFinish) {
            notFinish = false;
            Thread.sleep(800);
            for (int i = 0; i < length; i++) {
                if (threads[i] != null && !threads[i].isFinish()) {
                    notFinish = true;
                    int downLength = mEntry.data.get(i);
                    if (threads[i].getDownLength() == -1 && action == DataChanger.update) { //该线程的因为下载失败,则重新下载
                        threads[i] = new DoingThread(this, downLength, block, i);
                        threads[i].setPriority(7);
                        threads[i].start();
                    }
                }
            }
        }
        if (!notFinish) {
            // Pause, interrupt and detach are checked before success; success is reported only
            // when progress exactly equals the size, otherwise nothing is reported.
            if (action == DataChanger.pause) {
                pauseTask();
            } else if (action == DataChanger.interrupt) {
                interruptTask();
            } else if (action == DataChanger.detach) {
                detachTask();
            } else if (mEntry.progress == mEntry.fileSize) {
                notifyDownloadSuccess();
            }
        }
    }


    private void pauseTask() {
        Utils.print(TAG, mEntry.title+ "  pause");
        updateDbByAction(StatusEnum.pause);
        mChanger.changeData(mService, mEntry, DataChanger.pause, this);
    }

    private void interruptTask() {
        Utils.print(TAG, mEntry.title+ "  interrupt");
        updateDbByAction(StatusEnum.interrupt);
        mChanger.changeData(mService, mEntry, DataChanger.interrupt, this);
    }

    private void detachTask() {
        Utils.print(TAG, "FileDownloadTask   delete");
        // The file is removed only when the database delete affected at least one row; the delete
        // event is sent either way.
        int num = DbOperater.getInstance(mService).delete(mEntry.id);
        if (num > 0) {
            new File(mEntry.path).delete();
        }
        mChanger.changeData(mService, mEntry, DataChanger.delete, this);
    }

    /**
     * The database is written first, then success is sent, then the broadcast with the id, and
     * broadcast last.
     */
    private void notifyDownloadSuccess() {
        updateDbByAction(StatusEnum.success);
        mEntry.status = StatusEnum.success;
        mChanger.changeData(mService, mEntry, DataChanger.success, this);
        Utils.print(TAG, "下载完成,进度为:" + mEntry.progress);
        Intent intent = new Intent(DownloadManager.BROADCAST_SUCCESS);
        intent.putExtra("id", mEntry.id);
        mService.sendBroadcast(intent);
        Utils.print(TAG, mEntry.title + "已发送广播!!");
        mChanger.changeData(mService, mEntry, DataChanger.broadcast, this);
    }


    /**
     * Synchronized because every worker calls it. The part position is stored before progress
     * grows. The database and listeners are updated only when Util.percent of the new progress
     * exceeds that of the old, so chunks that stay within the same percentage are not saved.
     */
    protected synchronized void update(int threadId, int pos, int size) {

        mEntry.data.put(threadId, pos);
        percent = Util.percent(mEntry.progress, mEntry.fileSize);
        mEntry.progress += size;
        if (Util.percent(mEntry.progress, mEntry.fileSize) > percent) {

            updateDbByAction(StatusEnum.doing);
            mChanger.changeData(mService, mEntry, DataChanger.update, this);
        }

    }

    /**
     * Writes one column per part, keyed in HideEnum order, plus the total progress and the given
     * status.
     */
    private void updateDbByAction(StatusEnum status) {
        ContentValues values = new ContentValues();
        int length = DbConfig.HideEnum.values().length;
        for (int x = 0; x < length; x++) {
            values.put(DbConfig.HideEnum.values()[x].getKey(), mEntry.data.get(x));
        }

        values.put(DbConfig.ColumnEnum.progress.getKey(), mEntry.progress);
        values.put(DbConfig.ColumnEnum.status.getKey(), status.name());
        mDbOperater.update(values, mEntry.id);
    }


    /**
     * Only sets the flag; the poll loop acts on it after every started worker has finished.
     */
    protected void pause() {
        action = DataChanger.pause;
    }

    protected void pauseByNet() {
        action = DataChanger.interrupt;
    }

    protected void detach() {
        action = DataChanger.detach;
    }
}
