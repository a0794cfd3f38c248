/*
 * A reply object holding one list of playlists under "playlists".
 */
package com.tellador.model;

import java.util.List;

public class PlaylistList {

    public List<Playlist> playlists;
}
