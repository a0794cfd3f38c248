/*
 * Registers the activity with the default EventBus from onStart to onStop, keeps resumed true only
 * between onResume and onPause, and dismisses loadingDialog, if it is showing, when the activity
 * is destroyed or an ApiError event is posted.
 */
package com.tellador.ui.activity;

import de.greenrobot.event.EventBus;

import android.support.v7.app.AppCompatActivity;

import com.tellador.net.ApiCallback.ApiError;
import com.tellador.ui.dialog.SpinnerDialog;

public class BaseActivity extends AppCompatActivity {
	protected boolean resumed;
	SpinnerDialog loadingDialog = null;

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		dismissLoadingDialog();
		super.onDestroy();
	}
	
	public void dismissLoadingDialog() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * EventBus delivers ApiError here only while the activity is registered, that is, between
	 * onStart and onStop.
	 */
	public void onEvent(ApiError e) {
		dismissLoadingDialog();
	}
}
