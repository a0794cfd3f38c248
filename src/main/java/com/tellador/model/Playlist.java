package com.tellador.model;

import java.util.List;

public class Playlist {

    public int id;
    public String name;
    public List<Track> tracks;
    /** Adapter state, not sent by the API. */
    public boolean selected;
}
