/*
 * A data holder for a reply: an availability flag and detail text.
 */
package com.tellador.model;

public class AvailabilityResponse {

    public boolean available;
    public String detail;
}
