/*
 * Lists locally stored game packages loaded by LoadLocalPackageTask and lets the user delete them.
 * onCreateView sets the empty-view text and starts a refresh, which leads to onRefresh running the
 * task. The callback onLocalPackageLoaded refills the shared entities list and toggles the empty
 * view. Each row's button opens a confirmation dialog showing the package size; confirming deletes
 * the package's local path and its entry. An item click handler also deletes an entry directly,
 * with its position shifted by one.
 */
package com.solrebex.gamecenterdqdn.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.gamecenterdqdn.BaseFragment;
import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.entities.GpkConfigEntity;
import com.solrebex.gamecenterdqdn.task.LoadLocalPackageCallback;
import com.solrebex.gamecenterdqdn.task.LoadLocalPackageTask;
import com.solrebex.gamecenterdqdn.utilities.FileUtilities;
import com.solrebex.gamecenterdqdn.utilities.TranslateUtil;
import com.solrebex.gamecenterdqdn.widgets.pull.PullToRefreshView;
import com.solrebex.lib.utilities.TextUtil;

import java.io.File;
import java.util.ArrayList;

public class OptimizePackageFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoadLocalPackageCallback, PullToRefreshView.OnRefreshListener {
	
	private RelativeLayout mEmptyView;
	private PullToRefreshView mListView;
	private RelativeLayout mRootView;
	/**
	 * Rows read by the adapter; refilled in place by onLocalPackageLoaded and shrunk by either
	 * delete path.
	 */
	private ArrayList<GpkConfigEntity> entities = new ArrayList<GpkConfigEntity>();
	private Adapter adapter;
	public ViewHolder holder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_home_local, null);
		mListView = (PullToRefreshView) mRootView.findViewById(android.R.id.list);
		mEmptyView = (RelativeLayout)mRootView.findViewById(android.R.id.empty);
		TextView label = (TextView)mEmptyView.findViewById(R.id.mBaseListEmptyLabel);
		label.setText(R.string.no_package_zip);
		mListView.setOnItemClickListener(null);
		mListView.setOnRefreshListener(this);
		// Starts a load each time the view is created, since no other lifecycle method here
		// triggers one.
		mListView.initRefresh(0);
		mListView.setOnItemClickListener(this);
		adapter = new Adapter();
		mListView.setAdapter(adapter);
		return mRootView;
	}

	@Override
	public void onRefresh(int which) {
		new LoadLocalPackageTask(this).execute();
	}

	@Override
	public void onLocalPackageLoaded(ArrayList<GpkConfigEntity> entities) {
		// A result that isValidate rejects clears the old rows and shows the empty view.
		if(TextUtil.isValidate(entities)) {
			this.entities.clear();
			this.entities.addAll(entities);
			adapter.notifyDataSetChanged();
			mEmptyView.setVisibility(View.GONE);
		} else {
			this.entities.clear();
			adapter.notifyDataSetChanged();
			mEmptyView.setVisibility(View.VISIBLE);
		}
		// Ends the refresh with the same index 0 passed to initRefresh in onCreateView.
		mListView.onRefreshComplete(0);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting one skips the header row: a click at list position 1 deletes entities index
		// 0.
		GpkConfigEntity entity = entities.get(position - 1);
		FileUtilities.deleteFile(new File(entity.localPath));
		entities.remove(position - 1);
		adapter.notifyDataSetChanged();
	}
	
	protected void showDeleteDialog(final int position) {
		// Ignores stale positions: with 2 entries, position 2 opens no dialog.
		if (TextUtil.isValidate(entities) && entities.size() > position) {
			// Captured as final so the dialog deletes this entity even if rows change while it is
			// open.
			final GpkConfigEntity entity = entities.get(position);
			new AlertDialog.Builder(getActivity())
					.setMessage(
							TranslateUtil.translate(
									R.string.package_delete_message,
									entity.getSize()))
					.setPositiveButton(R.string.General_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									FileUtilities.deleteFile(new File(entity.localPath));
									// Removed by object rather than index, so the first element
									// equal to this entity is removed even if indices have
									// shifted.
									entities.remove(entity);
									// Shows the empty view once the last package is deleted.
									if (!TextUtil.isValidate(entities)) {
										mEmptyView
												.setVisibility(View.VISIBLE);
									} else {
										mEmptyView
												.setVisibility(View.GONE);
									}
									adapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(R.string.General_Cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entities == null ? 0 : entities.size();
		}

		@Override
		public Object getItem(int position) {
			return entities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater
						.from(getActivity()).inflate(
								R.layout.fragment_home_package_list_item, null);
				holder.mFragmentHomeLocalLabel = (TextView) convertView
						.findViewById(R.id.mFragmentHomeLocalLabel);
				holder.mFragmentHomeLocalDetailLabel = (TextView) convertView
						.findViewById(R.id.mFragmentHomeLocalDetailLabel);
				holder.mFragmentHomeLocalBtn = (ImageButton) convertView
						.findViewById(R.id.mFragmentHomeLocalBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final GpkConfigEntity entity = entities.get(position);
			holder.mFragmentHomeLocalLabel
					.setText(entity.name + TranslateUtil.translate(R.string.package_size, entity.getSize()));
			holder.mFragmentHomeLocalDetailLabel.setText(entity.localPath);
			holder.mFragmentHomeLocalBtn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uses the position captured at bind time; showDeleteDialog checks it
							// against the current list size.
							showDeleteDialog(position);
						}
					});
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Reports every row as disabled, so only the row's own button is offered for
			// interaction.
			return false;
		}
	}

	static class ViewHolder {
		TextView mFragmentHomeLocalLabel;
		TextView mFragmentHomeLocalDetailLabel;
		ImageButton mFragmentHomeLocalBtn;
	}

}
