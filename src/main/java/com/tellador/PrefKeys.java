/*
 * Holds mutable static settings: user key fields with no initial value, an auto-login flag that
 * starts true, and the API base URL, key and user agent.
 */
package com.tellador;

public  class PrefKeys {

    public static String userTokenKey;
    public static String userNameKey;
    public static String userEmailKey;
    public static String userIdKey;
    public static String userPhotoKey;
    public static boolean autoLoginEnabled = true;
    public static String baseUrl = "https://api.tapehub.example/";
    public static String apiKey = "tellador-android";
    public static String userAgent = "TellaDor/1.0 (Android)";


}
