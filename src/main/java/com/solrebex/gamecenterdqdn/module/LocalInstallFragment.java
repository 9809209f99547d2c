/*
 * Lists local zip archives found by a background task and lets the user unpack one and install its
 * APK, or delete the archive. onResume picks the load mode from the "search_full_mode" preference
 * and starts a refresh through the pull list when the mode is unset or has changed. onRefresh runs
 * LoadLocalZipTask, and its callback onLocalZipLoaded refills the shared entities list and toggles
 * the empty view. A row's button runs UnzipLocalZipTask with the shared progress dialog;
 * onUnzipped closes that dialog and hands the first extracted APK to the package installer. A long
 * press asks for confirmation, then deletes the archive file and its row.
 */
package com.solrebex.gamecenterdqdn.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrebex.gamecenterdqdn.BaseFragment;
import com.solrebex.gamecenterdqdn.MyApplication;
import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.entities.LoadZipActionType;
import com.solrebex.gamecenterdqdn.entities.LocalZipEntity;
import com.solrebex.gamecenterdqdn.task.LoadLocalZipCallback;
import com.solrebex.gamecenterdqdn.task.LoadLocalZipTask;
import com.solrebex.gamecenterdqdn.task.UnzipLocalZipCallback;
import com.solrebex.gamecenterdqdn.task.UnzipLocalZipTask;
import com.solrebex.gamecenterdqdn.widgets.pull.PullToRefreshView;
import com.solrebex.lib.utilities.TextUtil;

import java.io.File;
import java.util.ArrayList;

public class LocalInstallFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, LoadLocalZipCallback, UnzipLocalZipCallback, PullToRefreshView.OnRefreshListener {

	private Adapter adapter;
	public ViewHolder holder;
	private PullToRefreshView mListView;
	private RelativeLayout mRootView;
	/**
	 * Rows read by the adapter; onLocalZipLoaded refills it in place and deletion shrinks it, and
	 * each change is followed by notifyDataSetChanged so the list redraws.
	 */
	private ArrayList<LocalZipEntity> entities = new ArrayList<LocalZipEntity>();
	private RelativeLayout mEmptyView;
	/**
	 * Still null when onCreateView passes it to initRefreshType, because onResume runs after view
	 * creation; onResume is what first sets it.
	 */
	private LoadZipActionType type = null;
	/**
	 * One non-cancelable dialog is shared by every unzip task started from a row, and onUnzipped
	 * dismisses it.
	 */
	private ProgressDialog dialog;
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before any row button can start an unzip.
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_home_local, null);
		mListView = (PullToRefreshView) mRootView.findViewById(android.R.id.list);
		mEmptyView = (RelativeLayout)mRootView.findViewById(android.R.id.empty);
		mListView.setOnItemClickListener(null);
		mListView.setOnRefreshListener(this);
		mListView.initRefreshType(type);
		adapter = new Adapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemLongClickListener(this);
		return mRootView;
	}
	
	@Override
	public void onLocalZipLoaded(ArrayList<LocalZipEntity> entities) {
		// A null or empty result clears the previous rows and shows the empty view.
		if(entities != null && entities.size() > 0) {
			this.entities.clear();
			this.entities.addAll(entities);
			adapter.notifyDataSetChanged();
			mEmptyView.setVisibility(View.GONE);
		} else {
			this.entities.clear();
			adapter.notifyDataSetChanged();
			mEmptyView.setVisibility(View.VISIBLE);
		}
		// Ends the refresh with the same index 0 that onResume passes to initRefresh, whether or
		// not rows were found.
		mListView.onRefreshComplete(0);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view without a holder tag is treated like a new one and inflated again.
			if(convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home_local_list_item, null);
				holder.mFragmentHomeLocalLabel = (TextView)convertView.findViewById(R.id.mFragmentHomeLocalLabel);
				holder.mFragmentHomeIconImg = (ImageView)convertView.findViewById(R.id.mFragmentHomeIconImg);
				holder.mFragmentHomeLocalDetailLabel = (TextView)convertView.findViewById(R.id.mFragmentHomeLocalDetailLabel);
				holder.mFragmentHomeLocalBtn = (ImageButton)convertView.findViewById(R.id.mFragmentHomeLocalBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			final LocalZipEntity entity = entities.get(position);
			// Name followed by size in parentheses: name "x" and size "y" give "x(y)".
			holder.mFragmentHomeLocalLabel.setText(entity.getName() + "(" + entity.getSize() + ")");
			holder.mFragmentHomeLocalDetailLabel.setText(entity.getPath());
			// The listener is set again on every bind, so a recycled button always acts on the
			// entity now at this position.
			holder.mFragmentHomeLocalBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentClickItem  = position;
					// Extracts into the root of external storage; the result comes back through
					// onUnzipped.
					new UnzipLocalZipTask(dialog, entity.getName(), entity.getPath(),
							Environment.getExternalStorageDirectory().getAbsolutePath(), LocalInstallFragment.this).execute();
				}
			});
			// The icon source is chosen in order: a loaded drawable, then an icon URL through the
			// image loader, else the image is cleared and hidden so a recycled row does not keep
			// an earlier icon.
			if(entity.getIconDrawable() != null) {
				holder.mFragmentHomeIconImg.setImageDrawable(entity.getIconDrawable());
				holder.mFragmentHomeIconImg.setVisibility(View.VISIBLE);
			} else if(TextUtil.isValidate(entity.getIcon())) {
				imageLoader.displayImage(entity.getIcon(), holder.mFragmentHomeIconImg);
				holder.mFragmentHomeIconImg.setVisibility(View.VISIBLE);
			} else {
				holder.mFragmentHomeIconImg.setImageDrawable(null);
				holder.mFragmentHomeIconImg.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}
	
	static class ViewHolder {
		TextView mFragmentHomeLocalLabel;
		ImageView mFragmentHomeIconImg;
		TextView mFragmentHomeLocalDetailLabel;
		ImageButton mFragmentHomeLocalBtn;
	}
	
	protected int currentClickItem;
	private void install(ArrayList<String> apks) {
		// Returns without action if the fragment's view is already gone when the unzip finishes.
		if(getView() == null) return;
         // Only the first path in the list is opened with the installer; any further APKs are
         // ignored.
         if(TextUtil.isValidate(apks)) {
        	 Intent intent = new Intent(Intent.ACTION_VIEW);  
        	 String apkPath = apks.get(0);
        	 intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");  
        	 startActivity(intent);
         }
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isSearchFullMode = MyApplication.getBooleanFromSharedPreferences("search_full_mode", false);
		// Reloads only when no mode has been chosen yet or the preference has flipped. For
		// example, with type SIMPLE and the preference now true, type becomes FULL and the list
		// reloads; if the preference still matches, the current rows are kept.
		if(type == null || (isSearchFullMode && type == LoadZipActionType.SIMPLE) || (!isSearchFullMode && type == LoadZipActionType.FULL))  {
			type = isSearchFullMode ? LoadZipActionType.FULL : LoadZipActionType.SIMPLE;
			mListView.initRefresh(0);
		}
	}




	@Override
	public void onUnzipped(ArrayList<String> apks) {
		// The progress dialog is closed before the installer screen is started.
		if(dialog != null && dialog.isShowing()) dialog.dismiss();
		install(apks);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is only dismissed and cleared when it is showing.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onRefresh(int which) {
		// The task uses the mode that onResume last chose.
		new LoadLocalZipTask(this, type).execute();
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// the list's first row is the refresh header
		showDeleteConfimDialog(position - 1);
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	private void showDeleteConfimDialog(final int position) {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.zip_delete_message)
		       .setPositiveButton(R.string.General_OK, new DialogInterface.OnClickListener() {
		    	   @Override
		    	   public void onClick(DialogInterface dialog, int which) {
		    		   // The position arrives already shifted past the header, so a long press on
		    		   // list row 3 deletes entities index 2.
		    		   LocalZipEntity entity = entities.get(position);
		    		   File file = new File(entity.getPath());
		    		   // The file is deleted only if it exists; the row is removed either way.
		    		   if(file.exists())
		    			   file.delete();
		    		   entities.remove(position);
		    		   adapter.notifyDataSetChanged();
		    		   dialog.dismiss();
		    	   }
		       }).setNegativeButton(R.string.General_Cancel, new DialogInterface.OnClickListener() {
		    	   @Override
		    	   public void onClick(DialogInterface dialog, int which) {
		    		   dialog.dismiss();
		    	   }
		       }).show();
	}

}
