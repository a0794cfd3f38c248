/*
 * Exercises the HTTP client against the local stub server: registering a push token, refreshing
 * the cached user, turning error responses into messages, and the JSON date adapter. saveToken
 * logs in through the real API and stores the token in Prefs the way a login would, leaving the
 * session without a user; refreshUser then reads that token. The refresh throttle's lastRefresh
 * timestamp is static, so it is reset to zero after each test to stop one test's refresh from
 * throttling the next.
 */
package com.tellador.net;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellador.AppTestBase;
import com.tellador.Prefs;
import com.tellador.UserSession;
import com.tellador.model.UserProfile;
import com.tellador.ui.Utils2;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ApiTest extends AppTestBase {
    private static final long DOB = 642902400000L; // 1990-05-17T00:00:00Z

    /** A token from the server saved as after a login, with no user in the session yet. */
    private String saveToken() throws IOException {
        // The password is sent as its md5 hash; execute() runs synchronously, so the token is
        // ready when the call returns.
        String token = ApiClient.getApi().login("demo", UserSession.md5("demo1234")).execute().body().authToken;
        Prefs.INSTANCE.setAuthToken(token);
        return token;
    }

    @After
    public void forgetRefresh() throws Exception {
        // Zero means never refreshed, so the next test's first unforced refreshUser is not
        // throttled.
        setStatic(UserSession.class, "lastRefresh", 0L);
    }

    @Test
    public void registerPushTokenPostsDevice() throws Exception {
        String token = saveToken();
        // Registration runs asynchronously; the test waits until the stub server has recorded it.
        ApiClient.registerPushToken("push-123", null);
        idleUntil(() -> !server.pushRegistrations.isEmpty());
        Map<String, String> p = server.pushRegistrations.get(0);
        assertEquals(token, p.get("auth"));
        assertEquals(Utils2.getAndroidId(), p.get("device_id"));
        // The device description is the device name, " - ", then the Android release string.
        assertEquals(Utils2.getDeviceName() + " - " + Build.VERSION.RELEASE, p.get("device_description"));
        assertEquals("push-123", p.get("device_token"));
    }

    @Test
    public void refreshUserAtMostOnceAMinuteUnlessForced() throws Exception {
        UserSession.refreshUser(true);
        // Without a saved token, refreshUser sends nothing, even when forced.
        assertEquals("no token, no request", 0, pendingCalls());
        String token = saveToken();
        UserSession.refreshUser(true);
        idleUntil(() -> UserSession.getUser() != null && pendingCalls() == 0);
        // Index 1 because request 0 is the login from saveToken; the user fetch is a GET that
        // passes the token as the auth parameter.
        assertEquals("GET user {auth=" + token + "}", server.requests.get(1).toString());
        assertEquals("301", UserSession.getUser().favoritesPlaylist);
        assertEquals(DOB, UserSession.getUser().dob.getTime());
        // The refreshed user is also saved to local storage with the date of birth intact.
        assertEquals(DOB, Utils2.loadUserData().dob.getTime());
        UserSession.refreshUser(false);
        // An unforced refresh within a minute of the last one sends no request.
        assertEquals("refreshed within the minute", 0, pendingCalls());
        // Moving lastRefresh back 61 seconds puts it outside the one-minute window, so the next
        // unforced call goes out as the third request.
        setStatic(UserSession.class, "lastRefresh", System.currentTimeMillis() - 61_000);
        UserSession.refreshUser(false);
        idleUntil(() -> server.requests.size() == 3 && server.requests.get(2).path.equals("user"));
    }

    @Test
    public void errorMessages() {
        String[] got = new String[1];
        ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override protected void onSuccess(Void response) {
            }

            @Override protected void handleError(String error) {
                got[0] = error;
            }
        };
        okhttp3.Response raw = new okhttp3.Response.Builder().code(404).message("Not Found")
                .protocol(Protocol.HTTP_1_1).request(new Request.Builder().url(server.getBaseUrl()).build()).build();
        // Error body cases: a non-empty key is used as the message; an empty key falls back to
        // value; a body with neither, or one that is not JSON, gives "HTTP Error <code> :
        // <message>" from the raw response, here 404 and Not Found.
        String[][] cases = {{"{'key':'K','value':'V'}", "K"}, {"{'key':'','value':'V'}", "V"},
                {"{}", "HTTP Error 404 : Not Found"}, {"<html>", "HTTP Error 404 : Not Found"}};
        for (String[] c : cases) {
            callback.onResponse(null, Response.error(ResponseBody.create(MediaType.get("application/json"), c[0]), raw));
            assertEquals(c[0], c[1], got[0]);
        }
        // A transport failure such as an IOException maps to the fixed text "Network Error".
        callback.onFailure(null, new IOException());
        assertEquals("Network Error", got[0]);
    }

    @Test
    public void dateAdapterUsesUtcAndNullsUnparseable() {
        TimeZone zone = TimeZone.getDefault();
        // A default zone several hours from UTC would shift any local-time parse, so matching DOB
        // exactly shows the adapter works in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // ApiClient is initialised again under the changed zone, and once more in finally
            // after the original zone is restored.
            ApiClient.init(app);
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ApiClient.DateTypeAdapter()).create();
            assertEquals(DOB, gson.fromJson("{\"dob\":\"1990-05-17T00:00:00Z\"}", UserProfile.class).dob.getTime());
            // A date in another format gives a null field rather than an exception.
            assertNull(gson.fromJson("{\"dob\":\"17/05/1990\"}", UserProfile.class).dob);
            // The epoch serialises in ISO form with a Z suffix, again in UTC whatever the default
            // zone is.
            assertEquals("\"1970-01-01T00:00:00Z\"", gson.toJson(new Date(0), Date.class));
        } finally {
            TimeZone.setDefault(zone);
            ApiClient.init(app);
        }
    }
}
