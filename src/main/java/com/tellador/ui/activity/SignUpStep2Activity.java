/*
 * Second sign-up screen: it collects name, postal code, country, gender, birth date and terms
 * acceptance, then sends them with the username, email and password from the launching intent. The
 * sign-up button runs validateForm, which shakes the first incomplete box and stops, or calls
 * submitSignUp once every check passes. submitSignUp is guarded by isSubmitting until UserSession
 * calls onFinish. Success opens a dialog that leads to LoginActivity. The birth date is picked
 * through managed dialog id 0, whose picker writes birthYear, birthMonth and birthDay and formats
 * them into the field.
 */
package com.tellador.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.tellador.UserSession;
import com.tellador.radio.R;
import com.tellador.ui.DialogHelper;
import com.tellador.ui.PlaybackLogger;
import com.tellador.ui.Utils2;

import java.util.Calendar;

public class SignUpStep2Activity extends BaseActivity {
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText postalCodeField;
	private CheckBox tosCheckBox;
	private EditText birthDateField;
	
	private RadioButton maleRadio;
	private RadioButton femaleRadio;
	
	private FrameLayout signUpButton;
	
	private LinearLayout firstNameBox;
	private LinearLayout lastNameBox;
	private LinearLayout postalCodeBox;
	private LinearLayout tosBox;
	private LinearLayout birthDateBox;
	private LinearLayout genderBox;
	
	private ImageView firstNameClearIcon;
	private ImageView lastNameClearIcon;
	private ImageView postalCodeClearIcon;
	private ImageView birthDateClearIcon;
	
	private Spinner countrySpinner;
	
	private ProgressBar loadingBar;

	private int birthYear;
	private int birthMonth;
	private int birthDay;

	private boolean isSubmitting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_step_2);
		
		countrySpinner = ( Spinner ) findViewById(R.id.country);
		// Preselects adapter position 228; submitSignUp turns the selected position into an index
		// into country_values, so that array must line up with the spinner entries.
		countrySpinner.setSelection(228);

		signUpButton = ( FrameLayout ) findViewById(R.id.signup_signupbutton);
		firstNameField = ( EditText ) findViewById(R.id.signup_firstname);
		lastNameField = ( EditText ) findViewById(R.id.signup_lastname);
		postalCodeField = ( EditText ) findViewById(R.id.signup_postalcode);
		birthDateField = ( EditText ) findViewById(R.id.signup_birthdate);
		tosCheckBox = ( CheckBox ) findViewById(R.id.tos);	
		tosBox = ( LinearLayout ) findViewById(R.id.signup_toscheckbox);
		firstNameBox = ( LinearLayout ) findViewById(R.id.signup_firstnamebox);
		lastNameBox = ( LinearLayout ) findViewById(R.id.signup_lastnamebox);
		postalCodeBox = ( LinearLayout ) findViewById(R.id.signup_postalcodebox);
		birthDateBox = ( LinearLayout ) findViewById(R.id.signup_birthdatebox);
		genderBox = ( LinearLayout ) findViewById(R.id.signup_genderbox);
		maleRadio =  ( RadioButton ) findViewById(R.id.gender_male);
		femaleRadio =  ( RadioButton ) findViewById(R.id.gender_female);
		
		firstNameClearIcon = ( ImageView ) findViewById(R.id.signup_firstnameclear);
		lastNameClearIcon = ( ImageView ) findViewById(R.id.signup_lastnameclear);
		postalCodeClearIcon = ( ImageView ) findViewById(R.id.signup_postalcodeclear);
		birthDateClearIcon = ( ImageView ) findViewById(R.id.signup_birthdateclear);	
		
		loadingBar = ( ProgressBar ) findViewById(R.id.signup_loading);

		birthDateField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Managed dialog id 0 is built by onCreateDialog and then reused by the platform,
				// so the picker is seeded with the birth fields as they are at its first creation.
				showDialog(0);
			}
		});

		// Set the birth Date to 21 years ago
		final Calendar c = Calendar.getInstance();
		// These values only seed the date picker; birthDateField stays empty, so validateForm
		// still requires the user to pick a date.
		c.add(Calendar.YEAR, -21);
		birthDay = c.get(Calendar.DAY_OF_MONTH);
		birthMonth = c.get(Calendar.MONTH);
		birthYear = c.get(Calendar.YEAR);

		initListeners();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		PlaybackLogger.logScreen("SignupActivity");
	}

	private void initListeners() {
		SignUpStep1Activity.bindClearButton(firstNameField, firstNameClearIcon);
		SignUpStep1Activity.bindClearButton(lastNameField, lastNameClearIcon);
		SignUpStep1Activity.bindClearButton(postalCodeField, postalCodeClearIcon);
		SignUpStep1Activity.bindClearButton(birthDateField, birthDateClearIcon);	
		
		signUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateForm();
			}
		});
	}
	
	private void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}
	
	private void shakeView(View v) {
		shakeViewThen(v, null);
	}
	
	/**
	 * validateForm hides the keyboard before shaking, so the end of the animation reopens it for
	 * the focused field and then runs onDone if one was given.
	 */
	private void shakeViewThen(View v, final Runnable onDone) {
		final Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake);	
		animShake.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}	
			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				// Show the keyboard again for the focused text field
				View currentFocus = getCurrentFocus();
				// Only the three typed fields reopen the keyboard; gender, terms and the
				// picker-driven birth date field do not.
				if(currentFocus == firstNameField)
					showKeyboard(firstNameField);
				else if(currentFocus == lastNameField)
					showKeyboard(lastNameField);
				else if(currentFocus == postalCodeField)
					showKeyboard(postalCodeField);
				
				if (onDone != null) {
					onDone.run();
				}
			}		
		});		
		v.startAnimation(animShake);
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure. For example, with a first name
	 * filled and the last name empty, only lastNameBox shakes, last name gets focus, and nothing
	 * is submitted.
	 */
	private void validateForm() {
		// Hiding the keyboard first keeps the shaken box in view; shakeViewThen shows the keyboard
		// again afterwards.
		Utils2.hideKeyboard(this);
		
		if(firstNameField.length() == 0) {	
			shakeView(firstNameBox);
			firstNameField.requestFocus();
			return;
		}

		if(lastNameField.length() == 0) {
			shakeView(lastNameBox);
			lastNameField.requestFocus();
			return;
		}
		
		if(postalCodeField.length() == 0) 	{
			shakeView(postalCodeBox);
			postalCodeField.requestFocus();
			return;
		}
		
		if(!maleRadio.isChecked() && !femaleRadio.isChecked()) {
			shakeView(genderBox);
			maleRadio.requestFocus();
			return;
		}
		
		if(birthDateField.length() == 0) {
			shakeView(birthDateBox);
			birthDateField.requestFocus();
			return;
		}

		if(!tosCheckBox.isChecked()) {
			shakeView(tosBox);
			tosCheckBox.requestFocus();
			return;
		}
		
		submitSignUp();
	}	

	private void submitSignUp() {
		// Ignore repeated taps while a sign-up is already in progress
		if(isSubmitting) {
			return;
		} else {
			isSubmitting = true;
		}

		loadingBar.setVisibility(View.VISIBLE);

		// These three values are not on this screen; they come from extras on the intent that
		// started the activity.
		String username = this.getIntent().getStringExtra("username");
		String email = this.getIntent().getStringExtra("email");
		String password = this.getIntent().getStringExtra("password");

		String[] countryList = getResources().getStringArray(R.array.country_values);
		// The spinner position indexes the parallel country_values array, so the value sent is the
		// array entry, not the displayed label.
		String country = countryList[countrySpinner.getSelectedItemPosition()];

		String birthDate = birthDateField.getText().toString();
		String lastName = lastNameField.getText().toString();
		String postalCode = postalCodeField.getText().toString();
		// The field text is month/day/year as written by updateBirthDateText, so the bits are
		// month, day and year in that order; validateForm has already rejected an empty field.
		String birthDateBits[] = birthDate.split("/");
		String firstName = firstNameField.getText().toString();
		// gender stays null only when neither radio is checked, which validateForm rules out
		// before this runs.
		String gender = null;
		if (maleRadio.isChecked()) {
			gender = "M";
		} else if (femaleRadio.isChecked()) {
			gender = "F";
		}

		UserSession.signUp(username, email, password, firstName, lastName, country, postalCode, gender,
				birthDateBits[0], birthDateBits[1], birthDateBits[2], new UserSession.SignupCallback() {
					public void onSuccess() {
						showSignUpSuccess();
					}

					public void onError(String errorMessage) {
						DialogHelper.INSTANCE.showTitledErrorDialog(SignUpStep2Activity.this, "Signup Error", errorMessage);
					}

					// Clearing the guard and hiding the bar here lets the user tap sign up again.
					public void onFinish() {
						isSubmitting = false;
						loadingBar.setVisibility(View.GONE);
					}
				});
	}

	private void showSignUpSuccess() {
		// The dialog's positive action calls launchLogin through a Kotlin Function0 wrapper.
		DialogHelper.INSTANCE.showPositiveDialog(this, "Signup Success", "Your account was successfully created and you can now log in!",
				new Function0<Unit>() {
					@Override
					public Unit invoke() {
						return launchLogin();
					}
				}
		);
	}

	private Unit launchLogin() {
		Intent i = new Intent(SignUpStep2Activity.this, LoginActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing LoginActivity in the
		// task instead of stacking a new one on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		// Returning null satisfies the Unit return type of the Kotlin Function0 passed in
		// showSignUpSuccess.
		return null;
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker reports a zero-based month, which is stored as-is and shifted only when
			// formatted.
			birthYear = year;
			birthMonth = month;
			birthDay = day;
			updateBirthDateText();
		}
	};

	private void updateBirthDateText() {
		// For example, birthMonth 2 and birthDay 7 produce "3/7/" followed by the year, which
		// submitSignUp later splits on "/".
		birthDateField.setText(new StringBuilder()
				.append(birthMonth + 1) // Months uses index==0 for January
				.append("/").append(birthDay).append("/").append(birthYear));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// The birth fields seed the picker's initial date, so it opens on the current choice
			// or on the default 21 years back.
			return new DatePickerDialog(this, dateSetListener, birthYear, birthMonth, birthDay);
		}
		// Any id other than 0 yields no dialog.
		return null;
	}
}
