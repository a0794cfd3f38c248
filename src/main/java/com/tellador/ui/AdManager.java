package com.tellador.ui;

/**
 * Keeps the user's ad targeting values; no ad service is attached.
 */
public class AdManager {

    private static int age;
    private static String gender;

    public static void setUserAge(int age) {
        AdManager.age = age;
    }

    public static void setUserGender(String gender) {
        AdManager.gender = gender;
    }
}
