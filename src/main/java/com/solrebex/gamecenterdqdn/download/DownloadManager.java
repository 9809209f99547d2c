/*
 * Client-side entry point, kept as a single instance that holds the application context. Each
 * command is packed into an Intent with an action code and the entry, then sent to DownloadService
 * through startService. The four commands share one timestamp, so any command within 1000 ms of
 * the last accepted one is dropped silently. Static helpers start or stop the service and add or
 * remove DataWatcher observers.
 */
package com.solrebex.gamecenterdqdn.download;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DownloadManager {
	public static final String BROADCAST_SUCCESS = "com.sharexy.sdk.download.broadcast.success";
	public static final String Action = "action";
	public static final String Model = "model";
	/**
	 * Action codes put under the Action extra and matched by DownloadService.onStartCommand.
	 */
	public static final int start = 100;
	public static final int pause = 200;
	public static final int restart = 300;
	public static final int delete = 400;
	public static final int query = 500;
	private static DownloadManager manager;
	private Context context;
	/**
	 * @Field: preDownTime
	 * @Description: 点击下载按钮的记录值
	 */
	long preDownTime=0;

	private DownloadManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DownloadManager instance(Context context) {
		if (manager == null) {
			manager = new DownloadManager(context);
		}
		return manager;
	}

	public void start(Request  request) {
		long curDownTime=System.currentTimeMillis();
		if((curDownTime-preDownTime)>=1000) {
			preDownTime=curDownTime;
			context.startService(getIntent(start, request));
		}

	}

	public void pause(DownloadEntry model) {
		long curDownTime=System.currentTimeMillis();
		if((curDownTime-preDownTime)>=1000) {
			preDownTime=curDownTime;
			context.startService(getIntent(pause, model));
		}
	}

	public void restart(DownloadEntry model) {
		long curDownTime=System.currentTimeMillis();
		if((curDownTime-preDownTime)>=1000) {
			preDownTime=curDownTime;
		context.startService(getIntent(restart, model));
		}
	}

	public void delete(DownloadEntry model) {
		long curDownTime=System.currentTimeMillis();
		if((curDownTime-preDownTime)>=1000) {
			preDownTime=curDownTime;
		context.startService(getIntent(delete, model));
		}
	}
	
	public LinkedHashMap<String, DownloadEntry> queryRecord(){
		return DataChanger.getInstance().getWait();
	}
	private Intent getIntent(int action, DownloadEntry model) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(Action, action);
		intent.putExtra(Model, model);
		return intent;
	}

	public static void initDownload(Context context) {
		Context appcontext = context.getApplicationContext();
		appcontext.startService(new Intent(appcontext, DownloadService.class));
	}
	
	public static void stopDownload(Context context){
		Context appcontext = context.getApplicationContext();
		HashMap<String, DoingDefendTask> doing = DataChanger.getInstance().getDoing();
		// Running tasks only get their pause flag set before the service is stopped; each saves
		// its state when its own poll loop ends.
		for(DoingDefendTask task:doing.values()){
			task.pause();
		}
		appcontext.stopService(new Intent(appcontext, DownloadService.class));
	}
	
	public static void registerDownloadListener(DataWatcher watcher){
		DataChanger.getInstance().addObserver(watcher);
	}
	
	public static void unregisterDownloadListener(DataWatcher watcher){
		DataChanger.getInstance().deleteObserver(watcher);
	}

}
