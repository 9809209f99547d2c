package com.solrebex.gamecenterdqdn.widgets.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.entities.LoadZipActionType;

/**
 * A list whose first row is a refresh header: pulling down from the top and releasing asks the
 * listener for a refresh (which = 0). An optional footer row asks for more (which = 1).
 */
public class PullToRefreshView extends ListView {
	private static final int PULL_DISTANCE_DP = 60;

	public interface OnRefreshListener {
		void onRefresh(int which);
	}

	private OnRefreshListener listener;
	private TextView header;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = createRow(R.string.pull_to_refresh_idle);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Makes the header ready to be pulled.
	 */
	public void initRefreshType(LoadZipActionType type) {
		setRefreshing(false);
	}

	/**
	 * Shows the header refreshing and asks the listener for the refresh.
	 */
	public void initRefresh(int which) {
		setRefreshing(true);
		listener.onRefresh(which);
	}

	public void onRefreshComplete(int which) {
		setRefreshing(false);
	}

	/**
	 * Adds the footer row that asks the listener for more.
	 */
	public void initHeaderAndFooter() {
		TextView footer = createRow(R.string.pull_to_refresh_more);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRefresh(1);
			}
		});
		addFooterView(footer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (!refreshing && downY >= 0 && getFirstVisiblePosition() == 0 && ev.getY() - downY > distance) {
				initRefresh(0);
			}
			downY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		header.setText(refreshing ? R.string.pull_to_refresh_refreshing : R.string.pull_to_refresh_idle);
	}

	private TextView createRow(int text) {
		TextView row = new TextView(getContext());
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setGravity(Gravity.CENTER);
		row.setText(text);
		return row;
	}
}
