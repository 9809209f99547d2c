/*
 * Runs one download-record job on its own thread, chosen by the action code given to the
 * constructor. A query loads every stored record into the wait queue that DataChanger shares, then
 * fixes their statuses. An insert stores a new record, asks for the remote file size, and then
 * either queues the record or sends message 20 to the service handler. A delete removes the row
 * and then the file. Each job reads and writes through DbOperater and announces its result through
 * DataChanger.changeData.
 */
package com.solrebex.gamecenterdqdn.download;

import android.content.ContentValues;

import java.io.File;
import java.util.LinkedHashMap;

public class ServiceAsyncThread extends Thread {
    /**
     * Codes compared in run; any other action value makes the thread finish without doing
     * anything.
     */
    public final static int insert=100;
    public final static int query=200;
    public final static int delete=400;
    
    public final static String TAG="ServiceAsyncThread";
    private int mAction=0;
    /**
     * Stays null for a query, which reads every record instead of one.
     */
    private DownloadEntry mEntry=null;
    private DownloadService mService;
    private DownloadService.ServiceHandler mHandler;
    private DataChanger mChanger;
    
    public ServiceAsyncThread(DownloadService service,int action,DownloadEntry entry,DownloadService.ServiceHandler handler){
        mAction=action;
        mEntry=entry;
        mService=service;
        mHandler=handler;
        mChanger=DataChanger.getInstance();
    }
    
    @Override
    public void run() {
        if (mAction==insert){
            actionInsert();
        }else if(mAction==query){
            actionQuery();
        }else if (mAction==delete){
            actionDelete();
        } 
    }
    
    private void actionQuery(){
        // Replaces the shared wait queue as a whole before statuses are fixed, so later changes
        // act on these same entry objects.
        mChanger.mQueueWait=DbOperater.getInstance(mService).queryAllDownloadRecord();
        Utils.print(TAG, mChanger.mQueueWait.toString());
        initRecordStatus(mChanger.mQueueWait);
    }
    
    /**
     * A doing record whose file is gone becomes delete; doing, wait or interrupt become pause.
     * Each change is written to the database before the entry changes, and every record is passed
     * on with add.
     */
    private void initRecordStatus(LinkedHashMap<String, DownloadEntry> entrys){
        for(DownloadEntry entry:entrys.values()){
            File file=new File(entry.path);
            if (!file.exists()&&entry.status==StatusEnum.doing){
                ContentValues values=new ContentValues();
                values.put(DbConfig.ColumnEnum.status.getKey(), StatusEnum.delete.name());
                DbOperater.getInstance(mService).update(values, entry.id);
                entry.status=StatusEnum.delete;                
            }else if (entry.status==StatusEnum.doing||entry.status==StatusEnum.wait||entry.status==StatusEnum.interrupt){
                ContentValues values=new ContentValues();
                values.put(DbConfig.ColumnEnum.status.getKey(), StatusEnum.pause.name());
                DbOperater.getInstance(mService).update(values, entry.id);
                entry.status=StatusEnum.pause;                
            }            
            mChanger.changeData(mService,entry, DataChanger.add,null);
        }
    }
    
    private void actionInsert(){
        // An entry that already has progress has been added before, so the insert stops with a
        // runtime exception before touching the database.
        if (mEntry.progress>0){
            throw new DownloadRutimeException("不可重复添加下载记录，请检查是否调用错误！");
        }
        //新增数据库中的记录
        DbOperater.getInstance(mService).insert(mEntry);
        //获取下载文件大小
        mEntry.fileSize=Utils.requestFileSize(mEntry);           
        // A size of zero or less sends no add. The row inserted above stays in the database in
        // either case.
        if (mEntry.fileSize>0){
            Utils.print(TAG, "新增下载到等待列队中了----------------");
            mChanger.changeData(mService,mEntry, DataChanger.add,null);            
        }else{
            mHandler.sendEmptyMessage(20);
        }        
    }
    
    private void actionDelete(){
        Utils.print(TAG, "FileDownloadTask   delete");
        // The returned count of deleted rows decides whether the file is removed next.
        int num=DbOperater.getInstance(mService).delete(mEntry.id);
        // The file is removed only when a row was deleted; delete is sent either way.
        if (num>0){
            new File(mEntry.path).delete();
        }
        mChanger.changeData(mService,mEntry, DataChanger.delete,null);          
    }

}
