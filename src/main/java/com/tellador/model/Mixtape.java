/*
 * One mixtape: id, title, artist, cover image and its track list.
 */
package com.tellador.model;

import java.util.List;

public class Mixtape {

    public int id;
    public String title;
    public String artist;
    public String cover;
    public List<Track> tracks;
}
