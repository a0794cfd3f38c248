package com.tellador.model;

/**
 * A radio playlist, built from an entry of the radio playlists reply.
 */
public class AppIdentity {

    public int id;
    public String name;
    public boolean selected;

    public AppIdentity(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The radio playlist named "Default" (any case) is the one picked when no other is chosen.
     */
    public boolean isDefault() {
        return "default".equalsIgnoreCase(name);
    }
}
