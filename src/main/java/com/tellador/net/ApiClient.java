/*
 * Builds one shared Retrofit service from three parts: a Gson converter with a UTC date adapter,
 * and an OkHttp client with injected headers, a disk cache and certificate pins. init must run
 * before getApi or registerPushToken, because both read the static instance it creates. Calling
 * init again replaces that instance and the static client.
 */
package com.tellador.net;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.tellador.AppInitializer;
import com.tellador.PrefKeys;
import com.tellador.Prefs;
import com.tellador.ui.ConsoleLog;
import com.tellador.ui.Utils2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** 
 * Creates the API instance with the default headers, an HTTP cache and certificate pinning.
 */
public class ApiClient {

    private TellaDorInterface api;
    private static OkHttpClient httpClient;
    private static ApiClient instance;

    /**
     * Shared by every DateTypeAdapter call. SimpleDateFormat holds mutable parse state, which is
     * why the adapter's methods are synchronized.
     */
    public static DateFormat dateFormat;
    private static Context appContext;

    public static void init(Context appContext) {
        AppInitializer.INSTANCE.init(appContext);
        instance = new ApiClient(appContext);
    }

    protected ApiClient(Context appContext) {

        ApiClient.appContext = appContext;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();


        //header injector
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Header values are read on every request, so changed preferences apply without
                // rebuilding the client. header() replaces any value a call already set.
                Request request = original.newBuilder()
                        .header("User-Agent", PrefKeys.userAgent)
                        .header("X-Api-Key", PrefKeys.apiKey)
                        .header("X-Device-Token", Utils2.getAndroidId())
                        .header("Accept", "application/json")
                        .method(original.method(), original.body())
                        .build();

                return chain.proceed(request);
            }
        };


        // A connection to a pinned host succeeds only if its certificate chain matches one of that
        // host's pins. The production host accepts either of two keys, staging one, and unlisted
        // hosts are not pinned.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                // prod certificate
                .add("api.tapehub.example", "sha256/Zxf4nKZC9J3mq8tINDAy/fyIvku+nQvQE3PTWPJxwsQ=")
                // prod certificate
                .add("api.tapehub.example", "sha256/HD+fGtw8vFcqO8LttrUu4c6LAs56CNG6sjWiZfiv3Sc=")
                // stage certificate
                .add("staging-api.tapehub.example", "sha256/HD+fGtw8vFcqO8LttrUu4c6LAs56CNG6sjWiZfiv3Sc=")
                .build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // As a network interceptor it runs only when a request really goes out, so responses
        // served from the cache never pass through it.
        builder.addNetworkInterceptor(headerInterceptor);

        File httpCacheDirectory = appContext.getCacheDir();
        if (null != httpCacheDirectory) {
            File cache = new File(httpCacheDirectory, "HttpCache");
            // 10 * 1024 * 1024 = 10,485,760 bytes in an HttpCache folder. If getCacheDir returns
            // null, the client runs with no cache.
            builder.cache(new Cache(cache, 10 * 1024 * 1024));
        }

        builder.certificatePinner(certificatePinner);
        httpClient = builder.build();


        // PrefKeys.baseUrl is read once here, so a later change takes effect only after init runs
        // again.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PrefKeys.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();

        this.api = retrofit.create(TellaDorInterface.class);
    }

    /** Access to the generated api object */
    public static TellaDorInterface getApi() {
        return instance.api;
    }

    /** Registers an Android push token with the server */
    public static void registerPushToken(String pushToken, ApiCallback<Void> callback) {

        String deviceId = Utils2.getAndroidId();
        String deviceDescription = Utils2.getDeviceName() + " - " + Build.VERSION.RELEASE;
        // With no callback supplied, success only logs, while failures still reach the EventBus
        // through ApiCallback.handleError.
        ApiCallback<Void> callbackDefaults = callback != null ? callback : new ApiCallback<Void>() {
            @Override
            protected void onSuccess(Void response) {
                ConsoleLog.log("Posted push registration");
            }
        };
        Call<Void> call = instance.api.postPushRegistration(Prefs.INSTANCE.getAuthToken(), deviceId, deviceDescription, pushToken);
        call.enqueue(callbackDefaults);
    }

    /**
     * Converts Date fields both ways using the shared dateFormat, in UTC with a literal Z suffix.
     */
    public static class DateTypeAdapter implements JsonDeserializer, JsonSerializer<Date> {

        public synchronized Date parseDate(JsonElement je, Type type, JsonDeserializationContext jdc) {
            try {
                return dateFormat.parse(je.getAsString());
            } catch (ParseException e) {
                // An unparseable string yields a null Date field instead of failing the whole
                // response.
                return null;
            }
        }

        public synchronized JsonElement serialize(Date d, Type type, JsonSerializationContext jsc) {
            return new JsonPrimitive(dateFormat.format(d));
        }

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Declared as a raw JsonDeserializer, so it returns Object. Gson only routes Date
            // values here because Date is the registered type.
            return parseDate(json,type,context);
        }
    }

}
