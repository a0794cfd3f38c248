/*
 * Base Retrofit callback that sends each HTTP result either to the subclass's onSuccess or to a
 * shared error path. Non-2xx responses and network failures both end in handleError. handleError
 * posts an ApiError carrying the status code and a message to the default EventBus for subscribers
 * to show.
 */
package com.tellador.net;

import de.greenrobot.event.EventBus;

import android.util.Log;

import com.google.gson.Gson;
import com.tellador.model.KeyValuePair;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {

    protected int statusCode;

    protected abstract void onSuccess(T response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Recorded before dispatch so handleError can attach it. onFailure never sets it, so a
        // transport failure reports 0 or the code from an earlier response on the same callback.
        statusCode = response.code();
        if (response.isSuccessful()) {
            onSuccess(response.body());
        } else {
            handleError(parseErrorMessage(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        String errorText = t != null && t.getMessage() != null ? t.getMessage() : "Network Error";
        handleError(errorText);
    }

    protected void handleError(String error) {
        ApiError errorDto = new ApiError();
        errorDto.code = statusCode;
        errorDto.message = error;
        EventBus.getDefault().post(errorDto);
        Log.e("TAG", error);
    }

    /**
     * Reads the error body as a JSON key/value pair and prefers a non-empty key, then a non-empty
     * value. If parsing fails or both are empty, the text falls back to the status line, e.g.
     * "HTTP Error 404 : Not Found".
     */
    protected String parseErrorMessage(Response response) {
        try {
            Gson gson = new Gson();
            KeyValuePair errorResponse = gson.fromJson(response.errorBody().charStream(),KeyValuePair.class);
            String errMsg = errorResponse.getKey();
            if(errMsg != null && errMsg.length() > 0)
                return errMsg;
            errMsg = errorResponse.getValue();
            if(errMsg != null && errMsg.length() > 0)
                return errMsg;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "HTTP Error "+response.code()+" : "+response.message();
    }

    public class ApiError {
        public int code;
        public String message;

    }
}
