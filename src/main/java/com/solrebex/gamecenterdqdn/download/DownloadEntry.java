package com.solrebex.gamecenterdqdn.download;

import java.io.Serializable;
import java.util.Map;

/**
 * One download: where it comes from and goes to, how far it is, and the downloaded length of each
 * DbConfig.HideEnum worker in data, keyed by the worker's ordinal.
 */
public class DownloadEntry implements Serializable {

	private static final long serialVersionUID = 2870315326452374527L;

	public String id;
	public String title;
	public String url;
	public String path;
	public int progress;
	public int fileSize;
	public StatusEnum status = StatusEnum.nothing;
	public Map<Integer, Integer> data;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getProgress() {
		return progress;
	}

	public int getFileSize() {
		return fileSize;
	}

	public StatusEnum getStatus() {
		return status;
	}
}
