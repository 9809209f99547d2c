/*
 * Base observer of DataChanger that hands the wait map, keyed by entry id, to a subclass on every
 * change.
 */
package com.solrebex.gamecenterdqdn.download;

import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

public abstract class DataWatcher implements Observer {

	public final static String TAG = "DataWatcher";
	
    public abstract void dataListener(LinkedHashMap<String, DownloadEntry> data);
 
    public void update(Observable o, Object arg) {
        DataChanger dc = (DataChanger) o;
        dataListener(dc.getWait());
    }
}
