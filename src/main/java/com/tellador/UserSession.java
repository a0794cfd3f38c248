/*
 * Keeps the signed-in user in memory and the auth token in Prefs, and talks to the API
 * asynchronously through enqueued calls. Login and signup both call logout first. A successful
 * login or refresh passes the user to saveUser, which feeds AdManager and MediaLibrary and sets
 * the in-memory user, while Utils2 stores the user data. The callback classes report onFinish
 * before onSuccess or onError.
 */
package com.tellador;

import com.google.gson.Gson;
import com.tellador.model.ApiError;
import com.tellador.model.LoginResponse;
import com.tellador.model.UserProfile;
import com.tellador.net.ApiCallback;
import com.tellador.net.ApiClient;
import com.tellador.service.MediaLibrary;
import com.tellador.ui.AdManager;
import com.tellador.ui.Utils2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class UserSession {

    private static UserProfile currentUser;
    /**
     * Time of the last successful refresh in milliseconds; starting at 0 lets the first call
     * through.
     */
    private static Long lastRefresh = 0l;

    public static UserProfile getUser() {
        return currentUser;
    }

    public static Boolean isLoggedIn() {
        return currentUser != null;
    }

    public static Boolean isLoggedOut() {
        return !isLoggedIn();
    }

    public static void refreshUser(final Boolean force) {
        final long now = System.currentTimeMillis();
        // For example, with lastRefresh 100000 and now 130000 the gap is 30000, under 60000, so
        // the call is skipped unless forced. lastRefresh takes the request-time now and changes
        // only on a non-null user, so failed refreshes do not block a retry.
        if (!force && now - lastRefresh < 1 * 60 * 1000) // at most once per minute
            return;
        // Without a stored token no request is made and nothing changes.
        if (Prefs.INSTANCE.hasAuthToken()) {

            Call<UserProfile> call = ApiClient.getApi().getUserInfo(Prefs.INSTANCE.getAuthToken());
            call.enqueue(new ApiCallback<UserProfile>() {

                @Override
                protected void onSuccess(UserProfile user) {
                    if (user != null) {
                        saveUser(user);
                        Utils2.saveUserData(user);
                        lastRefresh = now;
                    }
                }
            });
        }
    }

    public static void signUp(String username, String email, String password, String firstName,
                              String lastName, String country, String postalCode, String gender,
                              String month, String day, String year,
                              final SignupCallback callback) {
        // Clears any previous user and token, even if the signup later fails.
        logout();

        final String subscribe = "1";
        // The subscribe flag is always sent as "1".
        Call<ApiError> call = ApiClient.getApi().signup(country, day, month, year, email,
                firstName, lastName, gender, password, username, subscribe, postalCode);

        call.enqueue(new ApiCallback<ApiError>() {

            @Override
            protected String parseErrorMessage(Response response) {
                // Reads the error body as ApiError JSON; any exception, such as a null body, bad
                // JSON or a null parse result, falls back to the default message.
                try {
                    Gson gson = new Gson();
                    com.tellador.model.ApiError error = gson.fromJson(response.errorBody().string(), com.tellador.model.ApiError.class);
                    return error.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    return super.parseErrorMessage(response);
                }
            }

            @Override
            protected void onSuccess(com.tellador.model.ApiError error) {
                callback.onFinish();
                // A successful HTTP reply can still report failure: a non-null status means
                // success, otherwise the body's message goes to onError.
                if (error.status != null)
                    callback.onSuccess();
                else
                    callback.onError(error.getMessage());
            }

            @Override
            protected void handleError(String message) {
                callback.onFinish();
                callback.onError(message);
            }
        });
    }

    public static void login(String username, String password,
                              final LoginCallback callback) {
        // Drops the current session before the request, so a failed login leaves the user logged
        // out.
        logout();
        Call<LoginResponse> call = ApiClient.getApi().login(username,
                md5(password));
        call.enqueue(new ApiCallback<LoginResponse>() {

            @Override
            protected String parseErrorMessage(Response response) {
                try {
                    Gson gson = new Gson();
                    LoginResponse errorResponse = gson.fromJson(
                            response.errorBody().string(),
                            LoginResponse.class);
                    return errorResponse.message;
                } catch (Exception e) {
                    e.printStackTrace();
                    return super.parseErrorMessage(response);
                }
            }

            @Override
            protected void onSuccess(LoginResponse response) {
                callback.onFinish();
                onLoginResult(response, callback);
            }

            @Override
            protected void handleError(String message) {
                callback.onFinish();
                callback.onError(message);
            }
        });
    }


    private static void onLoginResult(LoginResponse response, LoginCallback callback) {
        // A missing or empty token is reported as onError with no message, and no user is stored.
        if (response.authToken == null || response.authToken.length() == 0) {
            callback.onError(null);
            return;
        }

        // The token is stored before the user is saved, and callers receive the saved currentUser
        // object.
        Prefs.INSTANCE.setAuthToken(response.authToken);
        saveUser(response);
        Utils2.saveUserData(response);
        callback.onSuccess(currentUser);
    }

    public static void logout() {
        // Clears the in-memory user, overwrites the stored token and deletes the saved user data.
        currentUser = null;
        Prefs.INSTANCE.setAuthToken("");
        Utils2.deleteUserData();
    }

    public static void saveUser(UserProfile user) {
        // Age is set only when a birth date is present; gender is passed even if null, and
        // currentUser is assigned last.
        if (user.dob != null)
            AdManager.setUserAge(Utils2.yearsBetween(user.dob, new Date()));
        AdManager.setUserGender(user.gender);
        MediaLibrary.INSTANCE.setPlaylists(user.playlistsComplete);
        UserSession.currentUser = user;
    }

    /**
     * Returns the lower-case hex MD5 digest of the string.
     */

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII passwords hash according to
            // it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Pads bytes below 0x10 so every byte yields two hex digits, for example 0x0a
                // becomes "0a", giving 32 characters for the 16-byte digest.
                if ((messageDigest[i] & 0xFF) < 0x10)
                    hexString.append("0");
                hexString.append(Integer.toHexString(messageDigest[i] & 0xFF));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    /**
     * In the login flow, onFinish always comes first, followed by exactly one of onSuccess or
     * onError.
     */
    public static abstract class LoginCallback {
        protected abstract void onFinish();

        protected abstract void onSuccess(UserProfile user);

        protected abstract void onError(String errorMessage);
    }

    public static abstract class SignupCallback {
        protected abstract void onSuccess();

        protected abstract void onError(String errorMessage);

        protected abstract void onFinish();
    }

}
