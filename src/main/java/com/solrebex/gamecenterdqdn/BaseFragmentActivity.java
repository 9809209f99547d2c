package com.solrebex.gamecenterdqdn;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Builds each screen in three steps: the content view, then the data, then the views.
 */
public abstract class BaseFragmentActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		initializeData();
		initializeViews();
	}

	protected abstract void setContentView();

	protected abstract void initializeData();

	protected abstract void initializeViews();
}
