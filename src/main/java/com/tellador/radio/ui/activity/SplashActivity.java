/*
 * Shows a splash layout and clears all notifications this app has posted. After a delay it closes
 * itself and opens the main screen if an auth token is stored, or the login screen if not.
 */
package com.tellador.radio.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tellador.PlaybackManager;
import com.tellador.Prefs;
import com.tellador.radio.R;
import com.tellador.ui.activity.LoginActivity;

public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		// Skips the one-second wait when playback is already ready. The Handler belongs to the
		// main thread, so the runnable runs there.
		new Handler().postDelayed(launchRunnable, PlaybackManager.isReady() ? 0 : 1000);
	}


	private Runnable launchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Skips the launch if the splash is already closing before the delay ends.
			if(isFinishing() == false)
			{
				finish();

				if(Prefs.INSTANCE.hasAuthToken())
					openMain();
				else
					openLogin();
			}
		}
	};

	private void openLogin()
	{
		startActivity(new Intent(this, LoginActivity.class));
	}

	private void openMain()
	{
		startActivity(new Intent(this, MainActivity.class));
	}
}
