/*
 * A user profile reply that also carries an auth token and message.
 */
package com.tellador.model;

public class LoginResponse extends UserProfile {

    public String authToken;
    public String message;
}
