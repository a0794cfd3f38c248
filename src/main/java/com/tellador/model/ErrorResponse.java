/*
 * A data holder for a reply with error and detail text.
 */
package com.tellador.model;

public class ErrorResponse {

    public String error;
    public String detail;
}
