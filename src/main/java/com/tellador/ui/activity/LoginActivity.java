/*
 * Presents a login form and drives every exit from it. onCreate looks up the views and hands them
 * to bindListeners, which wires each control. Tapping the login button checks for empty fields,
 * then attemptLogin sends the credentials through UserSession and uses the loggingIn flag to block
 * overlapping requests. A successful login opens the main screen and closes this one. A failed
 * login shakes both fields and then shows an error dialog. The forgot-password dialog sends an
 * email to the API, and showResponseMessage reports the server's answer.
 */
package com.tellador.ui.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellador.UserSession;
import com.tellador.radio.R;
import com.tellador.model.ErrorResponse;
import com.tellador.model.UserProfile;
import com.tellador.net.ApiCallback;
import com.tellador.net.ApiClient;
import com.tellador.ui.DialogHelper;
import com.tellador.ui.Utils2;
import kotlin.jvm.functions.Function0;

/**
 * Login screen. Both fields must be non-empty before UserSession.login is called. It also leads
 * to sign-up, password reset and guest entry.
 */
public class LoginActivity extends Activity {
	
	private Button signupButton;
	private FrameLayout loginButton;
	private TextView forgotPasswordView;
	private TextView continueAsGuestView;
	private LinearLayout contentLayout;
	private EditText usernameField;
	private EditText passwordField;
	/**
	 * These containers are shaken when their field is found empty, while the EditText inside them
	 * takes the focus.
	 */
	private LinearLayout usernameBox;
	private LinearLayout  passwordBox;
	private ImageView usernameClearButton;
	private ImageView passwordClearButton;
	/**
	 * True while a login request is outstanding, so a second tap cannot start another. It is
	 * cleared in onFinish.
	 */
	private boolean loggingIn;
	/**
	 * Visible from the start of attemptLogin until onFinish, so it tracks the same span as
	 * loggingIn.
	 */
	private ProgressBar loginProgress;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or every lookup below returns null.
		setContentView(R.layout.login);		
		contentLayout = (LinearLayout)findViewById(R.id.content);
		loginButton = (FrameLayout) findViewById(R.id.loginbutton);
		signupButton = (Button) findViewById(R.id.signupbutton);
		usernameField = (EditText)findViewById(R.id.username);
		passwordField = (EditText)findViewById(R.id.password);
		forgotPasswordView = (TextView) findViewById(R.id.forgotpassword);
		continueAsGuestView = (TextView) findViewById(R.id.continueasguest);
		usernameBox = (LinearLayout) findViewById(R.id.usernamebox);
		passwordBox = (LinearLayout) findViewById(R.id.passwordbox);
		usernameClearButton = (ImageView) findViewById(R.id.usernameclear);
		passwordClearButton = (ImageView) findViewById(R.id.passwordclear);
		loginProgress = (ProgressBar)findViewById(R.id.loginloading);		
		// Runs last because the listeners it installs read every field assigned above.
		bindListeners();
	}
	
	private void bindListeners() {
		// Attached only to contentLayout, so focus moving onto the background container closes the
		// keyboard for both fields.
		OnFocusChangeListener focusListerner = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hideKeyboards();
				}			
			}			
		};
			
		
		contentLayout.setOnFocusChangeListener(focusListerner);
		
		// The keyboard is hidden only when the password field loses focus; gaining focus does
		// nothing here.
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					Utils2.hideKeyboard(v);
				}
			}			
		});
		
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_UNSPECIFIED shares the value 0 with IME_NULL, which a hardware Enter
				// key reports, so Enter also submits. performClick routes through the same
				// empty-field checks as a tap, and returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					loginButton.performClick();
					return true;
				}
				return false;
			}			
		});
		
		usernameField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// afterTextChanged also fires on setText(""), so the clear button below hides its
				// own icon when it empties the field.
				if (usernameField.length() > 0) {
					usernameClearButton.setVisibility(View.VISIBLE);
				} else {
					usernameClearButton.setVisibility(View.GONE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		usernameClearButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Emptying the text makes the watcher hide this button, and requestFocus puts the
				// cursor back in the field.
				usernameField.setText("");
				usernameField.requestFocus();
			}
		});
		
		passwordField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (passwordField.length() > 0) {
					passwordClearButton.setVisibility(View.VISIBLE);
				} else {
					passwordClearButton.setVisibility(View.GONE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		passwordClearButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				passwordField.setText("");
				passwordField.requestFocus();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keyboards are hidden first, and the shake's onAnimationEnd reopens one for the
				// focused field. For example, an empty username shakes usernameBox, focuses the
				// username field, and brings the keyboard back once the animation ends.
				hideKeyboards();
				// Username is tested before password, so only the first empty field shakes and
				// takes focus.
				if (usernameField.length() == 0) {
					shakeView(usernameBox);
					usernameField.requestFocus();
				} else if (passwordField.length() == 0) {
					shakeView(passwordBox);
					passwordField.requestFocus();
				} else {
					attemptLogin();
				}
			}
		});
		
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboards();
				openSignUp();
			}
		});
		
		forgotPasswordView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideKeyboards();
				showForgotPasswordDialog();
			}
		});
		
				
		continueAsGuestView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideKeyboards();
				openMainScreen();				
			}			
		});
		
		
	}
	
	private void showForgotPasswordDialog() {
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.forgot_password, null, false);
		final EditText emailField = (EditText)view.findViewById(R.id.forgot_password_email);
		// The Boolean returned to the dialog reports whether a reset request was sent. A blank
		// email gives false and sends nothing.
		DialogHelper.INSTANCE.showViewDialog(this, "Forgot Password?", view, new Function0<Boolean>() {		
			@Override
			public Boolean invoke() {
				return validateAndRequest();
			}

			public Boolean validateAndRequest() {				
				// Trimming makes input of only spaces count as empty.
				String email = emailField.getText().toString().trim();
				if (email.length() == 0) {
					return false;
				}
				requestPasswordReset(email);
				return true;
			}
		});		
	}
	
	private void requestPasswordReset(final String email) {
		// Repeats the emptiness check so a blank email never reaches the API, whoever calls this.
		if (email.length() == 0) return;
		ApiClient.getApi().forgotPassword(email).enqueue(new ApiCallback<ErrorResponse>() {
			@Override
			protected void onSuccess(ErrorResponse result) {
				// A reply from the server goes to showResponseMessage, while handleError receives
				// a failure message and shows it as an error dialog.
				showResponseMessage(result);
			}

			@Override
			protected void handleError(String message) {
				DialogHelper.INSTANCE.showErrorDialog(LoginActivity.this, message);
			}
		});
	}
	
	private void showResponseMessage(ErrorResponse response) {
		// error takes precedence over detail. If both are null or empty, nothing is shown.
		if (response.error != null && response.error.length() > 0) {
			DialogHelper.INSTANCE.showErrorDialog(this, response.error);
		} else if (response.detail != null && response.detail.length() > 0) {
			DialogHelper.INSTANCE.showInfoDialog(this, response.detail);
		}
	}
	
	private void hideKeyboards() {
		Utils2.hideKeyboard(usernameField);
		Utils2.hideKeyboard(passwordField);
	}
	
	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
		// A flags value of 0 asks for the keyboard with no extra show options.
		imm.showSoftInput(view, 0);
	}	
	
	private void shakeView(View view) {
		shakeViewThen(view, null);
	}
	
	private void shakeViewThen(final View view, final Runnable action) {
		// A fresh animation is loaded on every call, so each shake carries its own listener and
		// follow-up action.
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		shake.setAnimationListener(new AnimationListener() {			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Focus is read when the animation ends, not when it starts. The keyboard reopens
				// only if one of the two input fields holds focus then.
				View focusedView = getCurrentFocus();
				if (focusedView == usernameField) {
					showKeyboard(usernameField);
				} else if (focusedView == passwordField) {
					showKeyboard(passwordField);
				}		
				// The action runs after the shake finishes, so an error dialog appears only once
				// the motion stops.
				if (action != null) {
					action.run();
				}
			}
		});
		view.startAnimation(shake);
	}
	
	private void openMainScreen() {
		Intent intent = new Intent("com.tellador.action.action_open_main");
		// setPackage limits the implicit action to this app's own components.
		intent.setPackage(getApplicationContext().getPackageName());
		startActivity(intent);
		// finish removes the login screen from the back stack. overridePendingTransition, called
		// after both, replaces the default transition with a fade.
		finish();		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void openSignUp() {
		// The login screen is not finished here, so it stays underneath the sign-up flow.
		Intent intent = new Intent(this, SignUpStep1Activity.class);
		startActivity(intent);
	}
	
	private void attemptLogin() {
		// A tap that arrives while a request is still pending returns here without calling
		// UserSession.login again.
		if (loggingIn) return;
		loggingIn = true;
		loginProgress.setVisibility(View.VISIBLE);
		// Both values are passed exactly as typed, with no trimming.
		UserSession.login(usernameField.getText().toString(), passwordField.getText().toString(), new UserSession.LoginCallback() {			
			@Override
			public void onSuccess(UserProfile user) {
				openMainScreen();
			}
			
			@Override
			public void onFinish() {
				// Only this callback clears the flag, so a new login attempt is possible only
				// after onFinish has run.
				loggingIn = false;
				loginProgress.setVisibility(View.GONE);	
			}
			
			@Override
			public void onError(final String errorMessage) {
				// Both fields shake at the same time, but only the password shake carries the
				// dialog action, so the error is shown once. A null message falls back to the
				// fixed text.
				shakeView(usernameField);
				shakeViewThen(passwordField, new Runnable() {			
					@Override
					public void run() {
						DialogHelper.INSTANCE.showErrorDialog(LoginActivity.this, 
								(errorMessage == null ? "The given user name or password is invalid."
										: errorMessage));						
					}
				});				
			}
		});
	}
}
