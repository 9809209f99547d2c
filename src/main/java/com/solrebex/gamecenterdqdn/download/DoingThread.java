package com.solrebex.gamecenterdqdn.download;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One worker of a DoingDefendTask: downloads the rest of its block, bytes [threadId * block,
 * (threadId + 1) * block) of the file, with a Range request and writes them at their offset.
 */
public class DoingThread extends Thread {
	private static final String TAG = "DoingThread";

	private DoingDefendTask task;
	private int downLength;
	private int block;
	private int threadId;
	private boolean finish = false;

	public DoingThread(DoingDefendTask task, int downLength, int block, int threadId) {
		this.task = task;
		this.downLength = downLength;
		this.block = block;
		this.threadId = threadId;
	}

	@Override
	public void run() {
		int position = threadId * block + downLength;
		int end = Math.min((threadId + 1) * block, task.mEntry.fileSize) - 1;
		try {
			if (position <= end) {
				HttpURLConnection connection = (HttpURLConnection) new URL(task.mEntry.url).openConnection();
				RandomAccessFile file = new RandomAccessFile(task.mEntry.path, "rw");
				try {
					connection.setRequestProperty("Range", "bytes=" + position + "-" + end);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						throw new IOException("HTTP " + connection.getResponseCode());
					}
					InputStream in = connection.getInputStream();
					file.seek(position);
					byte[] buffer = new byte[8192];
					int read;
					while (task.action == DataChanger.update && position <= end && (read = in.read(buffer)) != -1) {
						file.write(buffer, 0, read);
						position += read;
						downLength += read;
						task.update(threadId, downLength, read);
					}
					in.close();
					if (task.action == DataChanger.update && position <= end) {
						throw new EOFException("closed at " + position + " of " + end);
					}
				} finally {
					file.close();
					connection.disconnect();
				}
			}
			finish = true;
		} catch (IOException e) {
			Utils.print(TAG, "worker " + threadId + ": " + e);
			downLength = -1;
		}
	}

	/**
	 * True once the block is done or the worker stopped on the task's action; a failed worker
	 * counts as stopped too once the task is no longer running, so the poll loop can end.
	 */
	public boolean isFinish() {
		return finish || (downLength == -1 && task.action != DataChanger.update);
	}

	/**
	 * The bytes of the block downloaded so far, or -1 after a failure.
	 */
	public int getDownLength() {
		return downLength;
	}
}
