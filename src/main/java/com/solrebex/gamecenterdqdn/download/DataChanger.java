/*
 * Keeps the download queues in one shared instance, applies each task state change to them, and
 * then notifies observers. mQueueWait holds every known entry keyed by its id, running ones
 * included, while mQueueDoing holds only the tasks that are currently running. Callers pass the
 * service, the entry, an action code and, for start, the running task. Several actions ask the
 * service to start this entry or the next one. After every call, whatever the action code,
 * observers are told that the data changed and they read the wait map.
 */
package com.solrebex.gamecenterdqdn.download;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Observable;

/**
 * 改变任务、并通知线程提取后续任务
 * 
 *
 */
public class DataChanger extends Observable implements Serializable {
    
    private static final long serialVersionUID = 8296243081548411762L;
    
    /**
     * Action codes for changeData; detach has no case there, so it only triggers the observer
     * notification.
     */
    public static final int add         = 100;
    public static final int start       = 200;
    public static final int detach       = 250;
    public static final int pause       = 300;
    public static final int interrupt   = 400;
    public static final int restart     = 500;
    public static final int update      = 600;
    public static final int delete      = 700;
    public static final int success     = 800;
    public static final int broadcast   = 900;
    public static final int fail        = 404;
    
    /**
     * 等待队列
     */
    protected LinkedHashMap<String, DownloadEntry> mQueueWait;
    
    public LinkedHashMap<String, DownloadEntry> getWait() {
        return mQueueWait;
    }

    /**
     * 正在做的任务队列
     */
    protected HashMap<String, DoingDefendTask> mQueueDoing;
    
    public HashMap<String, DoingDefendTask> getDoing() {
        return mQueueDoing;
    }

    {
        // The instance initializer fills both maps before the constructor body runs, so getWait
        // and getDoing never return null for the single instance.
        if (mQueueWait == null)
            mQueueWait = new LinkedHashMap<String, DownloadEntry>();
        if (mQueueDoing == null)
            mQueueDoing = new HashMap<String, DoingDefendTask>();
    }
    
    private static DataChanger observable = null;
    
    private DataChanger() {
    }
    
    /**
     * Lazy singleton; it is synchronized so two threads cannot each create an instance on first
     * use.
     */
    public static synchronized DataChanger getInstance() {
        if (observable == null) {
            observable = new DataChanger();
        }
        return observable;
    }
    
    /**
     * Synchronized, so one change finishes, notification included, before the next starts;
     * java.util.Observable calls each observer on this thread while the lock is held.
     */
    public synchronized void changeData(DownloadService service, DownloadEntry entry, int action, DoingDefendTask task) {
        switch (action) {
        case add:
            mQueueWait.put(entry.id, entry);
            // An add for an id that is already running only replaces the stored entry; the service
            // is asked to start the entry only when it is not running.
            if(!mQueueDoing.containsKey(entry.id))
                service.tryStartDoing(entry);
            break;
        case start:
            mQueueWait.put(entry.id, entry);
            mQueueDoing.put(entry.id, task);
            break;
        case pause:
            entry.status = StatusEnum.pause;
            mQueueWait.put(entry.id, entry);
            if (mQueueDoing.containsKey(entry.id)) {
                mQueueDoing.remove(entry.id);
            }
            service.tryStartNext();
            break;
        case interrupt:
            entry.status = StatusEnum.interrupt;
            mQueueWait.put(entry.id, entry);
            if (mQueueDoing.containsKey(entry.id)) {
                // Unlike pause, the running task is told to stop through pauseByNet, and no next
                // task is started.
                mQueueDoing.get(entry.id).pauseByNet();
                mQueueDoing.remove(entry.id);
            }
            break;
        case restart:
            entry.status = StatusEnum.wait;
            mQueueWait.put(entry.id, entry);
            service.tryStartDoing(entry);
            break;
        case update:
            mQueueWait.put(entry.id, entry);
            break;
        case delete:
            mQueueWait.remove(entry.id);
            if (mQueueDoing.containsKey(entry.id)) {
                mQueueDoing.remove(entry.id);
            }
            service.tryStartNext();
            break;
        case success:
            mQueueWait.put(entry.id, entry);
            if (mQueueDoing.containsKey(entry.id)) {
                mQueueDoing.remove(entry.id);
            }
            break;
        case fail:
            entry.status = StatusEnum.fail;
            mQueueWait.put(entry.id, entry);
            // HashMap.remove on an absent id does nothing, so this case works without the
            // containsKey check the other cases use.
            mQueueDoing.remove(entry.id);
            break;
        case broadcast:
            mQueueWait.put(entry.id, entry);
            if (mQueueDoing.containsKey(entry.id)) {
                mQueueDoing.remove(entry.id);
            }
            service.tryStartNext();
            break;
        default:
            break;
        }
        // setChanged must come first, otherwise notifyObservers skips the observers.
        this.setChanged();
        this.notifyObservers();
    }
    
    
}
