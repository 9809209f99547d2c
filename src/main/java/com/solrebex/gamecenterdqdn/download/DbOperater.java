/*
 * The single access point for the download table, built on a DbHelper obtained through its
 * getInstance. Each method is synchronized on the one DbOperater, opens a database, does its work
 * inside a transaction, and closes the database in finally. Inserts take a DownloadEntry converted
 * by Utils.toContentValues. Queries turn rows back into DownloadEntry objects and collect the
 * HideEnum columns into a map keyed by ordinal. SQLite errors are printed and reported as -1 or
 * null.
 */
package com.solrebex.gamecenterdqdn.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solrebex.gamecenterdqdn.download.DbConfig.ColumnEnum;
import com.solrebex.gamecenterdqdn.download.DbConfig.DbTable;
import com.solrebex.gamecenterdqdn.download.DbConfig.HideEnum;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据访问层 请尽量保证提交事务
 * 所有数据库的访处，请调用此类
 * 
 */
public class DbOperater implements Serializable{
   
    private static final long serialVersionUID = 8793086865688283585L;
    
    /**
     * This is a public static field, so outside code can read or replace it without going through
     * getInstance.
     */
    public static DbOperater mOperater = null;
    
    private DbHelper mHelper;
    
    private DbOperater(Context mContext) {
        mHelper = DbHelper.getInstance(mContext);
    }

    /**
     * The context is used only when the first instance is made; later calls return that instance
     * whatever context they pass.
     */
    public synchronized static DbOperater getInstance(Context context){
        if (mOperater == null) {
            mOperater = new DbOperater(context);
        }
        return mOperater;
    }
    
    /* "insert"  */
    /**
     * 插入一条下载任务记录
     */
    public synchronized long insert(DownloadEntry params){
        SQLiteDatabase db = mHelper.getWritableDatabase();
        
        ContentValues contentValues = Utils.toContentValues(params);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
        // throwing.
        long rows = -1;
        try {
            db.beginTransaction();
            rows = db.insert(DbTable.Downloader.getTableName(), null, contentValues);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            // Returning here still runs finally, which ends the uncommitted transaction and closes
            // the database.
            return -1L;
        }finally{
            db.endTransaction();
            db.close();
        }
        return rows;
    }
    /* "delete" */
    /**
     * 根据下载任务id删除下载任务记录
     */
    public synchronized int delete(String id){
        int result = -1;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Matches the _id column as text via String.valueOf; the result is the number of rows
            // removed, 0 for an unknown id.
            result = db.delete(DbTable.Downloader.getTableName(), ColumnEnum.ID.getKey()+"=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        }finally{
            db.endTransaction();
            db.close();
        }
        return result;
    }
    
    /**
     * 删除所有下载任务
     */
    public synchronized int deleteAll(){
        int result = -1;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // A null where clause deletes every row, and the return value is the count removed.
            result = db.delete(DbTable.Downloader.getTableName(),null, null);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        }finally{
            db.endTransaction();
            db.close();
        }
        return result;
    }
    /* "update" */
    /**
     * 更新下载任务信息
     * @return 执行结果
     */
    public synchronized int update(ContentValues contentValues, final String id){
        int result = -1;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Only the columns present in contentValues are changed; the result is the number of
            // rows affected, 0 if no record has this id.
            result = db.update(DbTable.Downloader.getTableName(), contentValues, "_id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        }finally{
            db.endTransaction();
            db.close();
        }
        return result;
    }
    /* "select" */
    /**
     * 根据记录ID查询下载任务
     */
    public synchronized DownloadEntry queryRecordById(final long id){
        // This object is returned even when no row matches, with its fields left as the
        // DownloadEntry constructor set them; null means an SQLite error.
        DownloadEntry downloadTask = new DownloadEntry();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String sql = "select * from " + DbTable.Downloader.getTableName() + " where "+ ColumnEnum.ID.getKey()+" = ?";
        try {
            db.beginTransaction();
            // The long id is bound as its decimal string, so 42 becomes "42" and is compared with
            // the text _id column.
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
            parseCursor(downloadTask, cursor);
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }finally{
            db.endTransaction();
            db.close();
        }
        return downloadTask;
    }
    public synchronized DownloadEntry queryRecordByUrl(final String url){
        DownloadEntry downloadTask = new DownloadEntry();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String sql = "select * from " + DbTable.Downloader.getTableName() + " where "+ ColumnEnum.url.getKey()+" = ?";
        try {
            db.beginTransaction();
            // When several rows share the url, parseCursor reads only the first row the cursor
            // returns.
            Cursor cursor = db.rawQuery(sql, new String[]{url});
            db.setTransactionSuccessful();
            parseCursor(downloadTask, cursor);
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }finally{
            db.endTransaction();
            db.close();
        }
        return downloadTask;
    }
    
    /**
     * Returns every row keyed by its _id, in cursor order, or null on an SQLite error.
     */
    public synchronized LinkedHashMap<String, DownloadEntry> queryAllDownloadRecord(){

        SQLiteDatabase db = mHelper.getReadableDatabase();
        LinkedHashMap<String, DownloadEntry> resultList = new LinkedHashMap<String, DownloadEntry>();
        String sql = "select * from " + DbTable.Downloader.getTableName();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery(sql, null);
            db.setTransactionSuccessful();
            while (cursor.moveToNext()) {
                DownloadEntry downloadTask = new DownloadEntry();
                downloadTask.id = cursor.getString(cursor.getColumnIndex(ColumnEnum.ID.getKey()));
                downloadTask.title = cursor.getString(cursor.getColumnIndex(ColumnEnum.title.getKey()));
                downloadTask.url = cursor.getString(cursor.getColumnIndex(ColumnEnum.url.getKey()));
                downloadTask.path = cursor.getString(cursor.getColumnIndex(ColumnEnum.path.getKey()));
                downloadTask.progress = cursor.getInt(cursor.getColumnIndex(ColumnEnum.progress.getKey()));
                downloadTask.fileSize = cursor.getInt(cursor.getColumnIndex(ColumnEnum.fileSize.getKey()));
                // The stored text must be the name of a StatusEnum constant; otherwise valueOf
                // throws IllegalArgumentException, which the SQLiteException catch does not
                // handle.
                downloadTask.status = StatusEnum.valueOf(cursor.getString(cursor.getColumnIndex(ColumnEnum.status.getKey())));
                
                Map<Integer, Integer> map = new ConcurrentHashMap<Integer, Integer>();
                // Each HideEnum column is stored under its ordinal: thread0 under 0, and thread50,
                // stored in column thread59, under 4.
                for (HideEnum column : HideEnum.values()) {
                    map.put(column.ordinal(), cursor.getInt(cursor.getColumnIndex(column.getKey())));
                }
                downloadTask.data = map;
                resultList.put(downloadTask.id, downloadTask);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }finally{
            // cursor is still null if rawQuery threw, so the check avoids a NullPointerException
            // in finally.
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
            db.close();
        }
        return resultList;
    }
    
    /**
     * Fills downloadTask from the first row only; on an empty cursor it changes nothing and leaves
     * the caller's defaults.
     */
    private void parseCursor(DownloadEntry downloadTask, Cursor cursor) {
        if (cursor.moveToFirst()) {
            downloadTask.id = cursor.getString(cursor.getColumnIndex(ColumnEnum.ID.getKey()));
            downloadTask.title = cursor.getString(cursor.getColumnIndex(ColumnEnum.title.getKey()));
            downloadTask.url = cursor.getString(cursor.getColumnIndex(ColumnEnum.url.getKey()));
            downloadTask.path = cursor.getString(cursor.getColumnIndex(ColumnEnum.path.getKey()));
            downloadTask.progress = cursor.getInt(cursor.getColumnIndex(ColumnEnum.progress.getKey()));
            downloadTask.fileSize = cursor.getInt(cursor.getColumnIndex(ColumnEnum.fileSize.getKey()));
            downloadTask.status = StatusEnum.valueOf(cursor.getString(cursor.getColumnIndex(ColumnEnum.status.getKey())));
            
            Map<Integer, Integer> map = new ConcurrentHashMap<Integer, Integer>();
            for (HideEnum column : HideEnum.values()) {
                map.put(column.ordinal(), cursor.getInt(cursor.getColumnIndex(column.getKey())));
            }
            downloadTask.data = map;
        }
    }
}
