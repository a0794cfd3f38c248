/*
 * Drives LoginActivity with Robolectric against the API server from AppTestBase. Each test fills
 * the fields and clicks, then checks the requests the server recorded, the saved token and user
 * data, the dialogs shown and the activity started. Failures show up as shake animations on the
 * input views, the server's message in a dialog, and nothing saved. One test swaps in a local HTTP
 * server whose reply lacks a token, another walks the forgot-password dialog, and the last follows
 * the guest path into MainActivity.
 */
package com.tellador.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tellador.AppTestBase;
import com.tellador.PrefKeys;
import com.tellador.Prefs;
import com.tellador.UserSession;
import com.tellador.net.ApiClient;
import com.tellador.radio.R;
import com.tellador.radio.ui.activity.MainActivity;
import com.tellador.service.ExoPlaybackService;
import com.tellador.stub.ApiServer;
import com.tellador.ui.Utils2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {
    private final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

    @Test
    public void loginSavesTokenAndUserAndOpensMainScreen() {
        logIn("demo", "demo1234");
        // The login reply is handled asynchronously, so the test waits for the next screen to
        // start before checking what was saved.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The password is sent as the MD5 of what was typed, not as typed.
        assertEquals("[POST user/login {username=demo, password=" + ApiServer.md5("demo1234") + "}]",
                server.requests.toString());
        assertTrue(Prefs.INSTANCE.hasAuthToken());
        assertNotNull(UserSession.getUser());
        assertEquals("301", Utils2.loadUserData().favoritesPlaylist);
        assertOpensMain(login);
    }

    @Test
    public void emptyFieldShakesThatBoxAndSendsNothing() {
        // With both fields empty, only the username box shakes, because the check stops at the
        // first empty field.
        login.findViewById(R.id.loginbutton).performClick();
        assertTrue(shook(R.id.usernamebox) && !shook(R.id.passwordbox));
        logIn("demo", "");
        assertTrue(shook(R.id.passwordbox) && login.findViewById(R.id.password).isFocused());
        // Running the looper lets any request the clicks queued reach the server before the check
        // that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void wrongPasswordShakesBothFieldsThenShowsServerMessage() {
        logIn("demo", "wrong");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // A rejected login shakes the two input fields themselves, not their boxes, and the
        // server's message is shown.
        assertTrue(shook(R.id.username) && shook(R.id.password));
        assertEquals("Invalid username or password.", message(ShadowDialog.getLatestDialog()));
        assertFalse(Prefs.INSTANCE.hasAuthToken());
    }

    @Test
    public void replyWithoutTokenShowsTheErrorAndSavesNothing() throws Exception {
        // Port 0 lets the system pick a free port; every path gets the same 200 reply, which has
        // user fields but no token.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> {
            byte[] body = "{\"gender\":\"F\",\"playlistsComplete\":[]}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bare.start();
        try {
            // The base URL has to change before ApiClient.init, which reads it; the login below
            // then goes to this server.
            PrefKeys.baseUrl = "http://127.0.0.1:" + bare.getAddress().getPort() + "/";
            ApiClient.init(app);
            logIn("demo", "demo1234");
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            // Stopped in finally so a failed wait does not leave it listening; the asserts after
            // it run once the reply has been handled.
            bare.stop(0);
        }
        // A 200 reply without a token still counts as a failed login: the generic
        // invalid-credentials message, and no token, user, saved user data or new screen.
        assertEquals("The given user name or password is invalid.", message(ShadowDialog.getLatestDialog()));
        assertFalse(Prefs.INSTANCE.hasAuthToken());
        assertNull(UserSession.getUser());
        assertNull(Utils2.loadUserData());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordPostsTheEmailAndShowsTheReply() {
        AlertDialog form = openForgotPassword();
        // A blank address keeps the form open and sends nothing; the padded address below is
        // trimmed before it is posted.
        ok(form, " ");
        assertTrue(form.isShowing() && server.requests.isEmpty());
        ok(form, " demo@example.com ");
        // The reply dialog replaces the form, so the wait is for the latest dialog to change.
        idleUntil(() -> ShadowDialog.getLatestDialog() != form);
        assertFalse(form.isShowing());
        assertEquals("[POST user/forgotpassword {email=demo@example.com}]", server.requests.toString());
        assertEquals("Password reset instructions have been sent to demo@example.com.",
                message(ShadowDialog.getLatestDialog()));

        AlertDialog again = openForgotPassword();
        // The server rejects this address, and its message is shown the same way a success reply
        // is.
        ok(again, "nobody@example.com");
        idleUntil(() -> ShadowDialog.getLatestDialog() != again);
        assertEquals("No account uses that email address.", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void guestOpensMainScreenWithTheLoggedOutMenu() {
        hostService(ExoPlaybackService.class);
        login.findViewById(R.id.continueasguest).performClick();
        Intent intent = assertOpensMain(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The wait covers menu updates made after setup returns; the logged-out menu hides
        // favorites and shows register.
        idleUntil(() -> main.findViewById(R.id.menu_favorites).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_register).getVisibility());
    }

    private boolean shook(int id) {
        // Counts any animation started on the view as a shake.
        return !shadowOf((View) login.findViewById(id)).getAnimations().isEmpty();
    }

    private void logIn(String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginbutton).performClick();
    }

    private AlertDialog openForgotPassword() {
        login.findViewById(R.id.forgotpassword).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog form, String email) {
        ((EditText) form.findViewById(R.id.forgot_password_email)).setText(email);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, such as sending the request or closing the
        // form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent assertOpensMain(Activity activity) {
        // getNextStartedActivity consumes the intent, so a later call gets the next one or null;
        // resolving through the package manager checks the target class however the intent names
        // it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
        return intent;
    }

    static String message(Dialog dialog) {
        // Fails first if the dialog is already closed, so a returned message comes from a dialog
        // that is showing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
