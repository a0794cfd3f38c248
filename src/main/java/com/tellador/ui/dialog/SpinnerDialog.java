/*
 * Dialog that starts the spinner image's frame animation on every window focus change; the cast
 * requires that image's background to be an AnimationDrawable.
 */
package com.tellador.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.tellador.radio.R;

public class SpinnerDialog extends Dialog {

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
		AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		frameAnimation.start();
	}

	protected SpinnerDialog(Context context) {
		super(context);
	}
}
