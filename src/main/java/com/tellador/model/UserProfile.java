package com.tellador.model;

import java.util.Date;
import java.util.List;

public class UserProfile {

    public Date dob;
    public String gender;
    /** Id of the user's favourites playlist. */
    public String favoritesPlaylist;
    public List<Playlist> playlistsComplete;
}
