package com.tellador.model;

/**
 * The sign-up reply; status is null unless the sign-up succeeded.
 */
public class ApiError {

    public String status;
    public String message;

    public String getMessage() {
        return message;
    }
}
