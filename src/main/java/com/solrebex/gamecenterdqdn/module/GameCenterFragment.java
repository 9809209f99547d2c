/*
 * Shows a pull-to-refresh list of games loaded as a JSON array over HTTP. Each row's button
 * starts, pauses or resumes that game's download through the DownloadManager. onRefresh parses the
 * response into entities, and the inner Adapter renders that list. mDataWatcher receives snapshots
 * of the download queue and hands them to mHandler, which finds each row button by its game-id tag
 * and updates its text and drawable level. The watcher is registered in onActivityCreated and
 * unregistered in onDestroy, and the refresh and handler callbacks rely on mListView from
 * onCreateView.
 */
package com.solrebex.gamecenterdqdn.module;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrebex.gamecenterdqdn.BaseFragment;
import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.download.DataWatcher;
import com.solrebex.gamecenterdqdn.download.DownloadEntry;
import com.solrebex.gamecenterdqdn.download.DownloadManager;
import com.solrebex.gamecenterdqdn.download.Request;
import com.solrebex.gamecenterdqdn.entities.GameEntity;
import com.solrebex.gamecenterdqdn.utilities.TranslateUtil;
import com.solrebex.gamecenterdqdn.utilities.Util;
import com.solrebex.gamecenterdqdn.widgets.pull.PullToRefreshView;
import com.solrebex.lib.AppException;
import com.solrebex.lib.net.RequestInformation;
import com.solrebex.lib.net.callback.StringCallback;
import com.solrebex.lib.utilities.TextUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameCenterFragment extends BaseFragment implements
        PullToRefreshView.OnRefreshListener {

    /**
     * Backing list for the adapter, written by the refresh callback; it is cleared only on a full
     * refresh (which == 0), otherwise new items are appended.
     */
    private ArrayList<GameEntity> entities = new ArrayList<GameEntity>();

    private Adapter adapter;

    /**
     * Process-wide image loader used to fill the row icons.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private RelativeLayout mRootView;

    private PullToRefreshView mListView;
    private RelativeLayout mEmptyView;

    /**
     * Assigned in onActivityCreated; handleAction dereferences it, so clicks depend on that having
     * run.
     */
    protected DownloadManager mDownloadManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched with the application context; the listener registration is static and is paired
        // with the unregister call in onDestroy.
        mDownloadManager = DownloadManager
                .instance(getActivity().getApplicationContext());
        DownloadManager.registerDownloadListener(mDataWatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_home_gamecenter, null);
        mListView = (PullToRefreshView) mRootView
                .findViewById(android.R.id.list);
        mEmptyView = (RelativeLayout) mRootView
                .findViewById(android.R.id.empty);
        TextView mBaseListEmptyLabel = (TextView) mEmptyView.findViewById(R.id.mBaseListEmptyLabel);
        mBaseListEmptyLabel.setText(R.string.no_game_data);
        // Rows themselves have no click action; only the per-row button acts.
        mListView.setOnItemClickListener(null);
        mListView.setOnRefreshListener(this);
        mListView.initHeaderAndFooter();
        mListView.initRefresh(0);
        adapter = new Adapter();
        mListView.setAdapter(adapter);
        return mRootView;
    }

    @Override
    public void onRefresh(final int which) {
        RequestInformation request = new RequestInformation(
                "http://www.gamecenter.example/z_/tools.html", "GET");
        request.setCallback(new StringCallback() {

            @Override
            public void onFailure(AppException e) {
                mListView.onRefreshComplete(which);
            }

            @Override
            public void onCallback(String callback) {
                // temp stays null for an empty or invalid body; on a full refresh the list is then
                // cleared with nothing added, so it ends up empty.
                ArrayList<GameEntity> temp = null;
                try {
                    if (TextUtil.isValidate(callback)) {
                        JsonReader reader = new JsonReader(new StringReader(
                                callback));
                        temp = new ArrayList<GameEntity>();
                        // The body must be a top-level array, each element read by
                        // GameEntity.readFromJson; parsing into temp before clearing means a read
                        // error leaves entities untouched.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            GameEntity entity = new GameEntity();
                            entity.readFromJson(null, reader);
                            temp.add(entity);
                        }
                        reader.endArray();
                    }
                    // a full refresh replaces the current list
                    if (which == 0) {
                        entities.clear();
                    }
                    if (TextUtil.isValidate(temp)) {
                        entities.addAll(temp);
                    }
                    mListView.onRefreshComplete(which);
                    // Notified only after entities has been modified, on the same callback.
                    adapter.notifyDataSetChanged();
                } catch (IOException e) {
                    mListView.onRefreshComplete(which);
                    e.printStackTrace();
                }
            }
        });
        request.execute();
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Guards against a null list even though the field is initialised.
            return entities == null ? 0 : entities.size();
        }

        @Override
        public Object getItem(int position) {
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across refreshes.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only views carrying a holder tag are reused; anything else is inflated fresh.
            if (convertView != null && convertView.getTag() != null) {
                // holder is a fragment-level field overwritten on each call, so it is valid only
                // within this getView.
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(
                        getActivity()).inflate(
                        R.layout.fragment_home_game_list_item, null);
                holder.mFragmentHomeIconImg = (ImageView) convertView
                        .findViewById(R.id.mFragmentHomeIconImg);
                holder.mFragmentHomeLocalLabel = (TextView) convertView
                        .findViewById(R.id.mFragmentHomeLocalLabel);
                holder.mFragmentHomeLocalDetailLabel = (TextView) convertView
                        .findViewById(R.id.mFragmentHomeLocalDetailLabel);
                holder.mFragmentHomeLocalBtn = (TextView) convertView
                        .findViewById(R.id.mFragmentHomeLocalBtn);
                convertView.setTag(holder);
            }
            final GameEntity entity = entities.get(position);
            imageLoader.displayImage(entity.getS_Pic(),
                    holder.mFragmentHomeIconImg);
            holder.mFragmentHomeLocalLabel.setText(entity.getS_Name());
            // The version is appended in parentheses, e.g. name "Chess" and version "1.2" show
            // "Chess(1.2)".
            if (TextUtil.isValidate(entity.getS_Version())) {
                holder.mFragmentHomeLocalLabel.append("(" + entity.getS_Version()+")");
            }
            holder.mFragmentHomeLocalDetailLabel.setText(TranslateUtil
                    .translate(R.string.local_package_gamecenter_downloaded)
                    + entity.getS_DownNum()
                    + "  "
                    + TranslateUtil
                            .translate(R.string.local_package_gamecenter_size)
                    + entity.getS_FileSize());
            // Reset on every bind because views are recycled; the real download state is written
            // later by mHandler when the queue reports.
            holder.mFragmentHomeLocalBtn.setText(R.string.game_action_download);
            // the game id tag lets download updates find this button
            holder.mFragmentHomeLocalBtn.setTag(entity.getId());
            holder.mFragmentHomeLocalBtn
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // entity is captured per bind, so a recycled button acts on the game
                            // it currently shows.
                            handleAction(entity);
                        }
                    });
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView mFragmentHomeIconImg;
        TextView mFragmentHomeLocalLabel;
        TextView mFragmentHomeLocalDetailLabel;
        TextView mFragmentHomeLocalBtn;
    }

    /**
     * Shared by every getView call; it carries no state between calls.
     */
    public ViewHolder holder;

    /**
     * Forwards each queue snapshot to mHandler so view changes run on the handler's looper, the
     * thread that created this fragment; snapshots arriving before the list view exists are
     * dropped.
     */
    protected DataWatcher mDataWatcher = new DataWatcher() {

        @Override
        public void dataListener(LinkedHashMap<String, DownloadEntry> mQueueWait) {
            if (mListView != null) {
                Message msg = mHandler.obtainMessage();
                msg.obj = mQueueWait;
                mHandler.sendMessage(msg);
            }

        }
    };

    // updates the download buttons with the state of each queued download
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Keys are game ids, the same values set as button tags in getView.
            LinkedHashMap<String, DownloadEntry> mQueueWait = (LinkedHashMap<String, DownloadEntry>) msg.obj;
            for (Map.Entry<String, DownloadEntry> entry : mQueueWait.entrySet()) {
                // findViewWithTag only sees rows currently attached, so games scrolled off screen
                // are skipped until the next snapshot.
                TextView view = (TextView) mListView.findViewWithTag(entry
                        .getKey());
                if (view == null) {
                    continue;
                }
                DownloadEntry entity = entry.getValue();
                int percent = Util.percent(
                        entity.getProgress(), entity.getFileSize());
                switch (entity.getStatus()) {
                case doing:
                    // The top drawable's level tracks progress in tenths, e.g. 45% gives level 4.
                    view.getCompoundDrawables()[1].setLevel(percent / 10);
                    view.setText(percent + "%");
                    break;
                case pause:
                case interrupt:
                case fail:
                    // Paused, interrupted and failed downloads all show resume with level 12;
                    // success uses level 10 and offers install.
                    view.getCompoundDrawables()[1].setLevel(12);
                    view.setText(R.string.game_action_resume);
                    break;
                case success:
                    view.getCompoundDrawables()[1].setLevel(10);
                    view.setText(R.string.game_action_install);
                    break;
                default:
                    break;
                }
            }

        }
    };

    /**
     * Games with a record are toggled by status: stopped ones restart, waiting or running ones
     * pause, and any other status, success included, does nothing. Games without a record get a
     * new Request built from id, name and file path.
     */
    protected void handleAction(GameEntity entity) {
        if (mDownloadManager.queryRecord().containsKey(entity.getId())) {
            DownloadEntry entry = mDownloadManager.queryRecord().get(
                    entity.getId());
            switch (entry.getStatus()) {
            case pause:
            case interrupt:
            case fail:
                mDownloadManager.restart(entry);
                break;
            case wait:
            case doing:
                mDownloadManager.pause(entry);
                break;
            default:
                break;
            }
        } else {
            Request request = new Request();
            request.setId(entity.getId());
            request.setTitle(entity.getS_Name());
            request.setUrl(entity.getS_FilePath());
            mDownloadManager.start(request);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the static manager from calling back into this fragment after it is destroyed.
        DownloadManager.unregisterDownloadListener(mDataWatcher);
    }
}
