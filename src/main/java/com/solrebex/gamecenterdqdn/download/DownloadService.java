/*
 * Background service that carries out download commands. onCreate picks a save directory, loads
 * saved records through ServiceAsyncThread and listens for connectivity changes. onStartCommand
 * routes start, pause, restart and delete intents, and each of these first checks for an active
 * network. New requests are inserted on a separate thread. Resumed ones go through tryStartNext,
 * which starts at most one waiting entry per call and never more than MAX_TASK_NUM running tasks.
 * Running tasks are DoingDefendTask threads held in DataChanger's doing map. Lost connectivity
 * interrupts them, and regained connectivity restarts interrupted entries.
 */
package com.solrebex.gamecenterdqdn.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.solrebex.gamecenterdqdn.utilities.FileUtilities;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class DownloadService extends Service {

	private static final String TAG = "LocalService";

	/**
	 * fileSavePath
	 * 文件存储的路径
	 */
	public static String fileSavePath = null;
	private DataChanger mChanger;// 数据更改器
	/**
	 * Upper bound on the size of the doing map, checked by isNotMaxTaskNum.
	 */
	public static final int MAX_TASK_NUM = 3;

	private ConnectionReceiver connectionReceiver = new ConnectionReceiver();
	private IntentFilter filter = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Created in onCreate, so it handles messages on the main thread and can show toasts on behalf
	 * of worker threads.
	 */
	private ServiceHandler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		Utils.print(TAG, "DownloadService onBind()");
		return binder;
	}

	private LocalBinder binder = new LocalBinder();

	/**
	 * Returned from onBind so a bound client can call the service's methods directly.
	 */
	public class LocalBinder extends Binder implements Serializable {

		private static final long serialVersionUID = -2421590351318499480L;

		public DownloadService getService() {
			
			return DownloadService.this;
		}
	}

	@Override
	public void onCreate() {
		Utils.print(TAG, "DownloadService onCreate()");
		super.onCreate();
		initParams();
		initCheck();
	}

	private void initParams() {
		mHandler = new ServiceHandler();
		mChanger = DataChanger.getInstance();
		registerReceiver(connectionReceiver, filter);
	}

	private void initCheck() {

		checkFileSystem();

		checkDownloadRecord();

		checkNetConnection();

	}

	/**
	 * 检查网络
	 */
	private void checkNetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		connectivityManager.getActiveNetworkInfo();
	}

	/**
	 * Reacts to every connectivity broadcast. An available network resumes interrupted entries,
	 * while no network or an unavailable one interrupts all running tasks.
	 */
	public class ConnectionReceiver extends BroadcastReceiver implements
			Serializable {

		private static final long serialVersionUID = -6823134581715335958L;

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null) {
				if (activeNetInfo.isAvailable()) {

					RecoverDownload();
				} else {

					Utils.print("BroadcastReceiver", "断网");
					pauseByNet();
				}
			} else {

				Utils.print("BroadcastReceiver", "断网");
				pauseByNet();
			}
		}
	}

	private void pauseByNet() {
		HashMap<String, DoingDefendTask> doingTasks = mChanger.getDoing();

		// a copy, since each interrupt removes its task from the doing queue
		for (DoingDefendTask task : new ArrayList<DoingDefendTask>(doingTasks.values())) {
			mChanger.changeData(this, task.mEntry, DataChanger.interrupt, null);
		}
	}

	/**
	 * @category 检查文件系统
	 * @return void
	 */
	private void checkFileSystem() {
		boolean sdcardIsOk = false;
		// Save location preference: mounted external storage first, then the first path from
		// DeviceUitl, then the app's internal cache directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			fileSavePath = FileUtilities.getCachedApkDir();
			sdcardIsOk = true;
		}
		// 获取U盘
		List<String> deviceList = DeviceUitl.getDeviceFiles();
		if (deviceList != null && deviceList.size() > 0) {
			// The loop takes the first path and breaks on the next pass, so only the first device
			// is ever used.
			for (String path : deviceList) {
				if (sdcardIsOk) {
					break;
				} else {
					fileSavePath = path;
					sdcardIsOk = true;
				}
			}
		}
		if (!sdcardIsOk) {
			fileSavePath = getCacheDir().getAbsolutePath();
		}
		Utils.print(TAG, "下载地址" + fileSavePath);
	}

	/**
	 * @category 检查下载记录
	 * @return void
	 */
	private void checkDownloadRecord() {
		mChanger = DataChanger.getInstance();
		// Saved records are loaded on a separate thread rather than in onCreate itself.
		new ServiceAsyncThread(this, ServiceAsyncThread.query, null, mHandler)
				.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.print(TAG, "DownloadService onStartCommand()");
		// A missing intent (a sticky restart), or a missing or unknown action, falls to default and is ignored.
		int action = intent == null ? 0 : intent.getIntExtra(DownloadManager.Action, 0);
		DownloadEntry model = null;

		switch (action) {
			case DownloadManager.start:
				model = getSerializable(intent);
				// The cast relies on the extra having been serialized as a Request by
				// DownloadManager.start.
				start((Request) model);
				break;
			case DownloadManager.pause:
				model = getSerializable(intent);
				pause(model);
				break;
			case DownloadManager.restart:
				model = getSerializable(intent);
				restart(model);
				break;
			case DownloadManager.delete:
				model = getSerializable(intent);
				delete(model);
				break;
			default:
				break;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private DownloadEntry getSerializable(Intent intent) {
		return (DownloadEntry) intent.getSerializableExtra(DownloadManager.Model);
	}

	@Override
	public void onDestroy() {

		unregisterReceiver(connectionReceiver);
		HashMap<String, DoingDefendTask> mQueueDoing = mChanger.getDoing();
		// Running tasks are only flagged to pause; each saves its state when its poll loop ends.
		for (DoingDefendTask task : mQueueDoing.values()) {
			task.pause();
		}
		Utils.print(TAG, "DownloadService onDestroy()");
		super.onDestroy();
	}

	/**
	 * @category 检查是否重复请求
	 * @param request
	 * @return DownloadEntry
	 */
	private DownloadEntry isRepeatRequest(DownloadEntry request) {
		LinkedHashMap<String, DownloadEntry> wait = mChanger.getWait();
		if (wait != null) {

			for (DownloadEntry entry : wait.values()) {
				// A request counts as a repeat only when both url and title match. The stored
				// entry is then returned, so its progress decides between insert and resume.
				if (entry.url.equals(request.url)&&entry.title.equals(request.title)) {
					return entry;
				}
			}

		}
		return request;
	}

	/**
	 * @category 检查参数有效性
	 * @param request
	 * @return void
	 */
	@SuppressLint("UseSparseArrays")
	private void checkParamsValidity(DownloadEntry request) {
		if (request.url == null) {
			throw new NullPointerException("传入的URL不能为空!");
		}
		if (request.title == null) {
			throw new NullPointerException("传入的Title不能为空!");
		}
		if (request.path == null) {
			// The default path is fileSavePath, a separator, the id and whatever
			// FileUtilities.getExt returns for the url.
			request.path = fileSavePath + File.separator + request.id
					+ FileUtilities.getExt(request.url);
		}

		if (request.status == StatusEnum.nothing) {
			request.status = StatusEnum.wait;
		}
		// One zero position per part, keyed by HideEnum ordinal, which matches the part count
		// DoingDefendTask uses.
		if (request.data == null) {
			request.data = new HashMap<Integer, Integer>();
			for (DbConfig.HideEnum hide : DbConfig.HideEnum.values()) {
				request.data.put(hide.ordinal(), 0);
			}
		}
	}

	/**
	 * @category 尝试开始下一个下载任务
	 * @return void
	 */
	public synchronized void tryStartNext() {
		// Walks the wait map in insertion order and hands only the first eligible entry to
		// tryStartDoing, which may still decline it when the cap is reached.
		LinkedHashMap<String, DownloadEntry> mQueueWait = mChanger.getWait();
		for (DownloadEntry model : mQueueWait.values()) {
			if (!isDownloading(model)&&model.status!=StatusEnum.success&&model.status!=StatusEnum.pause&&model.status!=StatusEnum.delete) {
				tryStartDoing(model);
				break;
			}
		}
	}

	/**
	 * @category 尝试开始任务
	 * @param  entry
	 * @return void
	 */
	public synchronized void tryStartDoing(DownloadEntry  entry) {
		Utils.print(TAG,"开始尝试下载"+"----------------");
		// The cap counts tasks in the doing map, so a fourth entry stays waiting until one of them
		// leaves it.
		if (isNotMaxTaskNum()&&entry.status!=StatusEnum.success&&entry.status!=StatusEnum.pause&&entry.status!=StatusEnum.delete) {
			// Free space is checked only for fresh downloads. On failure, message 10 shows a toast
			// and the entry is reported failed.
			if (entry.progress <= 0) {
				if (Utils.checkSdcardSpace(entry.fileSize, fileSavePath)) {
					startTask(entry);
				} else {
					mHandler.sendEmptyMessage(10);
					mChanger.changeData(this, entry, DataChanger.fail, null);
				}
			} else {
				startTask(entry);
			}
		}
	}

	/**
	 * @category 开始任务
	 * @param  entry entry
	 * @return void
	 */
	private void startTask(DownloadEntry  entry) {
		Utils.print(TAG,entry.getTitle() + "---下载开始了，下载长度为："+ entry.fileSize);
		// Status is set to doing before the start event. This matters because isDownloading throws
		// for an entry marked doing that no task in the doing map holds.
		DoingDefendTask downloadTask = new DoingDefendTask(DownloadService.this, entry);
		//更新状态
		entry.status = StatusEnum.doing;
		mChanger.changeData(DownloadService.this, entry, DataChanger.start, downloadTask);
		downloadTask.start();
	}

	/**
	 * @category 检查是否在下载
	 * @param  model
	 * @return boolean
	 */
	private boolean isDownloading(DownloadEntry model) {
		boolean doing = false;
		HashMap<String, DoingDefendTask> mQueueDoing = mChanger
				.getDoing();
		for (DoingDefendTask downloader : mQueueDoing.values()) {
			// An entry counts as busy only if some task holds an equal entry whose status is
			// doing.
			if (downloader.mEntry.equals(model) && downloader.mEntry.status == StatusEnum.doing) {
				doing = true;
				break;
			}
		}

		if (!doing && model.status == StatusEnum.doing) {
			throw new RuntimeException("请检查某处逻辑错误!");
		}
		return doing;
	}

	/**
	 * @category 是否小于最大下载数量
	 * @return boolean
	 */
	private boolean isNotMaxTaskNum() {
		return (mChanger.getDoing().size() < MAX_TASK_NUM);
	}

	public void RecoverDownload() {
		LinkedHashMap<String, DownloadEntry> mQueueWait = mChanger.getWait();

		for (DownloadEntry entry : mQueueWait.values()) {
			// Only interrupted entries are restarted; paused ones wait for an explicit restart.
			if (entry.status == StatusEnum.interrupt) {
				mChanger.changeData(this, entry, DataChanger.restart, null);
			}
		}

	}

	public class ServiceHandler extends Handler implements Serializable {
		private static final long serialVersionUID = -7939378406546941725L;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Sent by tryStartDoing when Utils.checkSdcardSpace rejects the file size.
				case 10:
					Toast.makeText(getApplicationContext(), "磁盘剩余空间不够！", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	public LinkedHashMap<String, DownloadEntry> queryRecord() {

		return DataChanger.getInstance().getWait();

	}

	/**
	 * @category 开始下载
	 * @param  request
	 * @return void
	 */
	public void start(Request request) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Without a network the request is dropped after a toast, and nothing is queued.
		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
			Toast.makeText(getApplicationContext(), "提示请检查网络连接！", Toast.LENGTH_SHORT).show();
		} else {
			checkParamsValidity(request);
			DownloadEntry entry = isRepeatRequest(request);

			// An entry with no progress is inserted on a separate thread, while one that has
			// progress is left to tryStartNext.
			if (entry.progress <= 0) {
				new ServiceAsyncThread(DownloadService.this,ServiceAsyncThread.insert,request,mHandler).start();
			}else{
				tryStartNext();
			}

		}
	}

	/**
	 * @category 暂停下载
	 * @param entry
	 * @return void
	 */
	public void pause(DownloadEntry entry) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
			Toast.makeText(getApplicationContext(), "提示请检查网络连接！", Toast.LENGTH_SHORT).show();
		} else {

			// Entries with no progress are not paused. The flag reaches the task only if it is in
			// the doing map, and it takes effect after the task's workers finish.
			if (entry.progress >0) {

				LinkedHashMap<String, DownloadEntry> wait = mChanger.getWait();
				if (!wait.containsKey(entry.id)) {
					throw new RuntimeException("pause 之前某处逻辑错误");
				}

				if (mChanger.getDoing().containsKey(entry.id)) {
					mChanger.getDoing().get(entry.id).pause();
				}
			}
		}
	}

	/**
	 * @category 重新开始
	 * @return void
	 */
	public void restart(DownloadEntry entry) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
			Toast.makeText(getApplicationContext(), "提示请检查网络连接！", Toast.LENGTH_SHORT).show();
		} else {

			// Only entries with progress are restarted, and the restart itself is handed to
			// DataChanger.
			if (entry.progress > 0) {
				DataChanger.getInstance().changeData(this, entry, DataChanger.restart, null);
			}
		}
	}

	public void delete(DownloadEntry entry) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
			Toast.makeText(getApplicationContext(), "提示请检查网络连接！", Toast.LENGTH_SHORT).show();
		} else {
			LinkedHashMap<String, DownloadEntry> wait = mChanger.getWait();
			if (!wait.containsKey(entry.id)) {
				throw new RuntimeException("delete 之前某处逻辑错误");
			}
			HashMap<String, DoingDefendTask> doing = mChanger.getDoing();
			// A running task is detached, so its own poll loop deletes the row and the file; an
			// idle entry is deleted on a ServiceAsyncThread.
			if (doing.containsKey(entry.id)) {
				doing.get(entry.id).detach();
			} else if (wait.containsKey(entry.id)) {
				new ServiceAsyncThread(this, ServiceAsyncThread.delete, entry, mHandler).start();
			}
		}
	}
}
