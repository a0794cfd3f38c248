package com.tellador.model;

import java.util.List;

public class SearchResults {

    public List<Mixtape> mixtapes;
    public List<Track> tracks;
    /** The mixtapes of the tracks found. */
    public List<Mixtape> trackMixtapes;
}
