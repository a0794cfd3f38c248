/*
 * Exercises the two sign-up screens with Robolectric against the API server from AppTestBase. Step
 * 1 checks the username and then the e-mail against the server, one check per submit click, and
 * also validates fields as focus leaves them. Once every check has passed, it opens step 2 and
 * passes the trimmed username, the e-mail and the password as extras. Step 2 validates its own
 * fields in screen order by shaking the first invalid box, posts every value in one signup request
 * and answers with a dialog. Success leads back to LoginActivity.
 */
package com.tellador.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellador.AppTestBase;
import com.tellador.radio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeMap;

import static com.tellador.ui.activity.LoginActivityTest.message;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {
    @Test
    public void step1ChecksNameThenEmailAndOpensStep2WithTheValues() {
        SignUpStep1Activity a = Robolectric.buildActivity(SignUpStep1Activity.class).setup().get();
        // The username is padded with spaces and the passwords contain one; the requests show the
        // username trimmed, while the extras keep the password's inner space.
        fill(a, new int[]{R.id.signup_username, R.id.signup_email, R.id.signup_confirmemail, R.id.signup_password,
                R.id.signup_confirmpassword}, " newdj ", "new@example.com", "new@example.com", "pw 123", "pw 123");
        View submit = a.findViewById(R.id.signup_signupbutton);
        // Each submit advances one asynchronous check: this first click checks the username and
        // tags its field "valid" once the server reports it free.
        submit.performClick();
        idleUntil(() -> "valid".equals(a.findViewById(R.id.signup_username).getTag()));
        // The second click checks the e-mail the same way; only a third click, with both tags set,
        // opens step 2.
        submit.performClick();
        idleUntil(() -> "valid".equals(a.findViewById(R.id.signup_email).getTag()));
        // Exactly two requests: the password and confirm fields are checked on the device only.
        assertEquals("[GET user/name {search=newdj}, GET user/email {search=new@example.com}]",
                server.requests.toString());
        assertNull(shadowOf(a).peekNextStartedActivity());
        submit.performClick();
        Intent step2 = shadowOf(a).getNextStartedActivity();
        assertEquals(SignUpStep2Activity.class.getName(), step2.getComponent().getClassName());
        assertEquals("newdj new@example.com pw 123", step2.getStringExtra("username") + " "
                + step2.getStringExtra("email") + " " + step2.getStringExtra("password"));

        // A confirm field changed, or the e-mail changed, with no focus loss: submit matches them again.
        fill(a, new int[]{R.id.signup_confirmpassword}, "pw 124");
        // Submit puts focus on the confirm password field, the first one that no longer matches.
        submit.performClick();
        assertTrue(a.findViewById(R.id.signup_confirmpassword).isFocused());
        // Changing the e-mail after it matched makes the confirm e-mail the mismatched field, so
        // focus lands there.
        fill(a, new int[]{R.id.signup_email}, "other@example.com");
        submit.performClick();
        assertTrue(a.findViewById(R.id.signup_confirmemail).isFocused());
        // The step 2 intent was already taken above, so null here means neither of these two
        // submits started another screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void step1FlagsTakenSpacedAndMismatchedValuesAndSubmitStopsAtTheFirst() {
        SignUpStep1Activity a = Robolectric.buildActivity(SignUpStep1Activity.class).setup().get();
        // Focusing the next field takes focus from this one, which triggers its check; for the
        // username that check is a server request answered asynchronously.
        EditText user = focusAndType(a, R.id.signup_username, "demo");
        EditText email = focusAndType(a, R.id.signup_email, "a b@example.com");
        idleUntil(() -> user.getError() != null);
        assertEquals("That username is already taken.", user.getError().toString());
        EditText confirmEmail = focusAndType(a, R.id.signup_confirmemail, "other@example.com");
        focusAndType(a, R.id.signup_password, "pw1");
        EditText confirmPassword = focusAndType(a, R.id.signup_confirmpassword, "pw2");
        // Moving focus back to the username makes the confirm password field lose focus and get
        // checked.
        user.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // The space makes the e-mail invalid on the device, so no e-mail request is sent; the
        // single request counted below is the username check.
        assertEquals("Value is not valid", email.getError().toString());
        assertEquals("Email does not match", confirmEmail.getError().toString());
        assertEquals("Password does not match", confirmPassword.getError().toString());
        assertEquals(1, server.requests.size());

        a.findViewById(R.id.signup_signupbutton).performClick();
        // Submit shakes only the first failing box, the username one, and puts focus back in that
        // field.
        assertTrue(shook(a, R.id.signup_usernamebox) && user.isFocused());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void step2PostsEachValueInItsFieldThenLeadsToLogin() {
        SignUpStep2Activity a = step2("newdj");
        // Position 228 is the preselected country, which is posted below as country=US.
        assertEquals(228, ((Spinner) a.findViewById(R.id.country)).getSelectedItemPosition());
        // The null values are for the female radio button and the terms check box, which fill
        // ticks instead of typing into.
        fill(a, new int[]{R.id.signup_firstname, R.id.signup_lastname, R.id.signup_postalcode, R.id.gender_female,
                R.id.tos}, "Ann", "Lee", "12345", null, null);
        a.findViewById(R.id.signup_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March: the field shows 3/7/2003 and the
        // request carries dob_month=3.
        picker.updateDate(2003, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/7/2003", ((EditText) a.findViewById(R.id.signup_birthdate)).getText().toString());
        a.findViewById(R.id.signup_signupbutton).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != picker);

        // The params go through a TreeMap so they print in key order; username, e-mail and
        // password come from the intent extras, and gender=F comes from the female button.
        assertEquals("POST user/signup {country=US, dob_day=7, dob_month=3, dob_year=2003, email=new@example.com, "
                + "firstname=Ann, gender=F, lastname=Lee, password=pw123, tos=1, username=newdj, zip=12345}",
                server.requests.get(0).method + " " + server.requests.get(0).path + " "
                        + new TreeMap<>(server.requests.get(0).params));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Signup Success", title(done));
        assertEquals("Your account was successfully created and you can now log in!", message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Exactly CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
    }

    @Test
    public void step2ValidatesInScreenOrderAndShowsTheServerError() {
        SignUpStep2Activity a = step2("demo");
        int[] boxes = {R.id.signup_firstnamebox, R.id.signup_lastnamebox, R.id.signup_postalcodebox,
                R.id.signup_genderbox, R.id.signup_birthdatebox, R.id.signup_toscheckbox};
        int[] fields = {R.id.signup_firstname, R.id.signup_lastname, R.id.signup_postalcode, R.id.gender_male,
                R.id.signup_birthdate, R.id.tos};
        String[] values = {"Ann", "Lee", "12345", null, "1/2/1990", null};
        // Each pass clicks submit with one more field filled: the click must shake the next box in
        // screen order, and then that field is filled so the next pass moves on.
        for (int i = 0; i < boxes.length; i++) {
            a.findViewById(R.id.signup_signupbutton).performClick();
            assertTrue("box " + i, shook(a, boxes[i]));
            fill(a, new int[]{fields[i]}, values[i]);
        }
        // None of the six invalid submits reached the server.
        assertTrue(server.requests.isEmpty());
        a.findViewById(R.id.signup_signupbutton).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The male button ticked in the loop posts as gender M; the server rejects the username
        // demo as taken.
        assertEquals("M", server.requests.get(0).params.get("gender"));
        assertEquals("Signup Error", title(ShadowDialog.getLatestDialog()));
        assertEquals("That username is already taken.", message(ShadowDialog.getLatestDialog()));
        // The error ends the submission: the spinner hides and the form can be sent again.
        assertEquals(View.GONE, a.findViewById(R.id.signup_loading).getVisibility());
        a.findViewById(R.id.signup_signupbutton).performClick();
        idleUntil(() -> server.requests.size() == 2);
    }

    private static SignUpStep2Activity step2(String username) {
        Intent intent = new Intent().putExtra("username", username)
                .putExtra("email", "new@example.com").putExtra("password", "pw123");
        return Robolectric.buildActivity(SignUpStep2Activity.class, intent).setup().get();
    }

    /**
     * Views that are not EditText are cast to CompoundButton and checked, ignoring their value, so
     * null is fine for them; ids and values pair by index, so values needs at least as many
     * entries as ids.
     */
    private static void fill(Activity a, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            View v = a.findViewById(ids[i]);
            if (v instanceof EditText) ((EditText) v).setText(values[i]);
            else ((CompoundButton) v).setChecked(true);
        }
    }

    private static EditText focusAndType(Activity a, int id, String text) {
        a.findViewById(id).requestFocus();
        fill(a, new int[]{id}, text);
        // Returns the view after typing so the test can read its error later.
        return a.findViewById(id);
    }

    private static boolean shook(Activity a, int id) {
        return !shadowOf((View) a.findViewById(id)).getAnimations().isEmpty();
    }

    private static String title(Dialog dialog) {
        // The dialogs are support-library AlertDialogs, whose title view has the appcompat id
        // rather than the platform one.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
