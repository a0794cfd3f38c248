/*
 * Collects a username, an email and a password, each with a confirmation field, and opens the
 * second sign-up step once all of them pass. When the username or email field loses focus,
 * checkAvailability asks the server about the value. setFieldError records the reply, either as an
 * error on the field after a shake or as a non-null tag meaning the server accepted it. Any edit
 * to a field, and every new check, clears that tag. The confirmation fields are compared locally
 * on blur and again in submit. submit tests the fields in screen order and reaches goToStep2 only
 * when none is empty, none carries an error, both pairs match and both tags are set.
 */
package com.tellador.ui.activity;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellador.radio.R;
import com.tellador.model.AvailabilityResponse;
import com.tellador.net.ApiCallback;
import com.tellador.net.ApiClient;
import com.tellador.ui.PlaybackLogger;
import com.tellador.ui.Utils2;

public class SignUpStep1Activity extends BaseActivity {
	private FrameLayout signupButton;
	private EditText usernameField;
	private EditText emailField;
	private EditText confirmEmailField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	/**
	 * These containers are what submit shakes when the matching field is empty or has an error.
	 */
	private LinearLayout usernameBox;
	private LinearLayout  emailBox;
	private LinearLayout  confirmEmailBox;
	private LinearLayout  passwordBox;
	private LinearLayout  confirmPasswordBox;
	private ImageView usernameClearButton;
	private ImageView emailClearButton;
	private ImageView confirmEmailClearButton;
	private ImageView passwordClearButton;
	private ImageView confirmPasswordClearButton;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The layout has to be set before the lookups below can find anything.
		setContentView(R.layout.signup_step_1);	
		
		signupButton = (FrameLayout) findViewById(R.id.signup_signupbutton);
		usernameField = (EditText)findViewById(R.id.signup_username);
		emailField = (EditText)findViewById(R.id.signup_email);
		confirmEmailField = (EditText)findViewById(R.id.signup_confirmemail);
		passwordField = (EditText)findViewById(R.id.signup_password);
		confirmPasswordField = (EditText)findViewById(R.id.signup_confirmpassword);
		
		usernameBox = (LinearLayout) findViewById(R.id.signup_usernamebox);
		emailBox = (LinearLayout) findViewById(R.id.signup_emailbox);
		confirmEmailBox = (LinearLayout) findViewById(R.id.signup_confirmemailbox);
		passwordBox = (LinearLayout) findViewById(R.id.signup_passwordbox);
		confirmPasswordBox = (LinearLayout) findViewById(R.id.signup_confirmpasswordbox);
		
		usernameClearButton = (ImageView) findViewById(R.id.signup_usernameclear);
		emailClearButton = (ImageView) findViewById(R.id.signup_emailclear);
		confirmEmailClearButton = (ImageView) findViewById(R.id.signup_confirmemailclear);
		passwordClearButton = (ImageView) findViewById(R.id.signup_passwordclear);
		confirmPasswordClearButton = (ImageView) findViewById(R.id.signup_confirmpasswordclear);
		
		// Called after every view is assigned, because the listeners capture these fields.
		bindListeners();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Logs the screen name "SignupActivity" on every resume, including returns from the next
		// step.
		PlaybackLogger.logScreen("SignupActivity");
	}
	
	/**
	 * Static and public: it uses only its two arguments and no activity state.
	 */
	public static void bindClearButton(final EditText field, final ImageView clearButton) {
		field.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Any edit drops the server's approval, so a changed username or email must be
				// checked again before submit can pass.
				field.setTag(null);
				if (field.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);					
				} else {
					clearButton.setVisibility(View.GONE);
					// Emptying the field also clears its error. submit still rejects the empty
					// field through its length check.
					field.setError(null);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The empty text triggers the watcher above, which clears the tag, hides this
				// button and removes the error.
				field.setText("");
				field.requestFocus();
			}
		});		
	}
	
	private void bindListeners() {
		bindClearButton(usernameField, usernameClearButton);
		bindClearButton(emailField, emailClearButton);
		bindClearButton(confirmEmailField, confirmEmailClearButton);
		bindClearButton(passwordField, passwordClearButton);
		bindClearButton(confirmPasswordField, confirmPasswordClearButton);
		
			
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();				
			}
		});
		
		// Only losing focus triggers the availability check; gaining focus does nothing.
		usernameField.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkUsername();}
			}
		});
		
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkEmail();}
			}
		});
		
		confirmEmailField.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkEmailMatch();}
			}
		});
		
		// The match check runs when the confirm field loses focus, and again on submit.
		confirmPasswordField.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkPasswordMatch();}
			}
		});
		
	}
	
	private void checkUsername() {
		checkAvailability("name", usernameField);	
	}
	
	private void checkEmail() {
		checkAvailability("email", emailField);
	}
	
	private void checkAvailability(final String type, final EditText field) {
		// Clearing the tag before the request keeps an old approval from standing while the reply
		// is pending. While a check is in flight, submit sees a null tag and starts another check.
		field.setTag(null);
		String value = field.getText().toString().trim();
		// An empty value sends no request and sets no error.
		if (value.length() == 0) return;
		// After trimming, only inner spaces remain. For example, "a b" is rejected locally with no
		// network call, while " ab " is trimmed to "ab" and sent.
		if (value.contains(" ")) {
			setFieldError(false, "Value is not valid", field);
			return;
		}
		// type is "name" for the username field and "email" for the email field.
		ApiClient.getApi().checkAvailable(type, value).enqueue(new ApiCallback<AvailabilityResponse>() {
			@Override
			protected void onSuccess(AvailabilityResponse response) {
				// A reply for text that has changed since is dropped; the new text is checked on
				// its own.
				if (value.equals(field.getText().toString().trim()))
					setFieldError(response.available, response.detail, field);
			}

			@Override
			protected void handleError(String message) {
				// Any failure marks the field with "Invalid " plus the type, so a username failure
				// reads "Invalid name".
				setFieldError(false, "Invalid " + type, field);
			}
		});
	}
	
	/**
	 * On a rejection the tag stays null and the field gets an error, so submit stops at that
	 * field's getError check until the text is edited.
	 */
	protected void setFieldError(boolean available, final String detail, final EditText field) {
		if (available) {
			field.setError(null);
			// the tag marks a value the server confirmed as available
			field.setTag("valid");
		} else {			
			// The error popup is attached only after the shake ends, so it appears on a field that
			// is no longer moving.
			shakeViewThen(field, new Runnable() {				
				@Override
				public void run() {
					field.setError(detail);
				}
			});			
		}		
	}
	
	private boolean checkEmailMatch() {
		String email = emailField.getText().toString().trim();
		String confirmedEmail = confirmEmailField.getText().toString().trim();
		if (email.length() > 0 && confirmedEmail.length() > 0 && !email.equals(confirmedEmail)) {
			shakeViewThen(confirmEmailField, new Runnable() {				
				@Override
				public void run() {
					confirmEmailField.setError("Email does not match");
				}
			});
			return false;
		} else {
			// Clears a previous mismatch error once the values match or either side is emptied.
			confirmEmailField.setError(null);
		}
		return true;
	}
	
	private boolean checkPasswordMatch() {
		// Passwords are compared untrimmed, so " pw" and "pw" do not match.
		String password = passwordField.getText().toString();
		String confirmedPassword = confirmPasswordField.getText().toString();
		if (password.length() > 0 && confirmedPassword.length() > 0 && !password.equals(confirmedPassword)) {
			shakeViewThen(confirmPasswordField, new Runnable() {				
				@Override
				public void run() {
					confirmPasswordField.setError("Password does not match");
				}
			});
			return false;
		} else {
			confirmPasswordField.setError(null);
		}
		return true;
	}
	
	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}
	
	private void shakeView(View view) {
		shakeViewThen(view, null);
	}
	
	private void shakeViewThen(final View view, final Runnable action) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		shake.setAnimationListener(new AnimationListener() {			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Focus is read when the shake ends, and the keyboard reopens for whichever of the
				// five fields holds it.
				View focusedView = getCurrentFocus();
				if (focusedView == usernameField) {
					showKeyboard(usernameField);
				} else if (focusedView == emailField) {
					showKeyboard(emailField);
				} else if (focusedView == confirmEmailField) {
					showKeyboard(confirmEmailField);
				} else if (focusedView == passwordField) {
					showKeyboard(passwordField);
				} else if (focusedView == confirmPasswordField) {
					showKeyboard(confirmPasswordField);
				}
				if (action != null) {
					action.run();
				}
			}
		});
		view.startAnimation(shake);		
	}
	
	private void submit() {
		// Hides the keyboard through the activity, since no single field is the target.
		Utils2.hideKeyboard(this);
		// Fields are tried in screen order, and the first one that is empty or carries an error
		// shakes and takes focus, and each confirm field is matched again. Only when all of these
		// pass are the availability tags consulted.
		if (usernameField.length() == 0 || usernameField.getError() != null) {
			shakeView(usernameBox);
			usernameField.requestFocus();
		} else if (emailField.length() == 0 || emailField.getError() != null) {
			shakeView(emailBox);
			emailField.requestFocus();
		} else if (confirmEmailField.length() == 0 || confirmEmailField.getError() != null) {
			shakeView(confirmEmailBox);
			confirmEmailField.requestFocus();
		} else if (!checkEmailMatch()) {
			// checkEmailMatch has already shaken the field and scheduled its error, so this branch
			// only moves focus.
			confirmEmailField.requestFocus();
		} else if (passwordField.length() == 0 || passwordField.getError() != null) {
			shakeView(passwordBox);
			passwordField.requestFocus();
		} else if (confirmPasswordField.length() == 0 || confirmPasswordField.getError() != null) {
			shakeView(confirmPasswordBox);
			confirmPasswordField.requestFocus();
		} else if (!checkPasswordMatch()) {
			confirmPasswordField.requestFocus();
		} else if (usernameField.getTag() == null) {
			// submit only starts the check here and does not continue afterwards. For example, if
			// every field is filled but the username tag is null, the first tap sends the request,
			// an "available" reply sets the tag, and a second tap moves on to the email tag.
			checkUsername();
		} else if (emailField.getTag() == null) {
			checkEmail();
		} else {
			goToStep2();
		}
	}
	
	private void goToStep2() {
		// Username and email are trimmed, matching the values that were checked, while the
		// password is passed exactly as typed.
		String email = emailField.getText().toString().trim();
		String password = passwordField.getText().toString();
		String username = usernameField.getText().toString().trim();
		Intent intent = new Intent(this, SignUpStep2Activity.class);
		intent.putExtra("username", username);
		intent.putExtra("email", email);
		intent.putExtra("password", password);
		// This step is not finished, so going back from step 2 returns to a filled-in form.
		startActivity(intent);
	}
}
