package com.tellador;

public  class PrefKeys {

    public static String userTokenKey;
    public static String userNameKey;
    public static String userEmailKey;
    public static String userIdKey;
    public static String userPhotoKey;
    public static boolean autoLoginEnabled;


}
