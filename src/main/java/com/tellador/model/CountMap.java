package com.tellador.model;

import java.util.LinkedHashMap;

/**
 * The radio playlists reply: playlist name to id, in the server's order.
 */
public class CountMap extends LinkedHashMap<String, Integer> {
}
