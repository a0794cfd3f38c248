package com.tellador.service

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import com.tellador.model.Mixtape
import com.tellador.model.Playlist

/**
 * The media browser tree PlaybackService serves. Under its root: a browsable item per loaded
 * mixtape scope ("scope/<scopeId>") and one for the user's playlists ("playlists"); under those,
 * playable items "mixtape/<id>" and "playlist/<id>", which findMixtape and findPlaylist resolve.
 */
object MediaLibrary {
    private const val SCOPE_PREFIX = "scope/"
    private const val PLAYLISTS_ID = "playlists"
    private const val MIXTAPE_PREFIX = "mixtape/"
    private const val PLAYLIST_PREFIX = "playlist/"

    /** Scope id to its mixtapes, in load order. */
    private val scopes = LinkedHashMap<String, List<Mixtape>>()
    private var playlists: List<Playlist> = emptyList()

    @Synchronized
    fun loadMixtapes(scopeId: String, mixtapes: List<Mixtape>) {
        scopes[scopeId] = mixtapes
    }

    @Synchronized
    fun setPlaylists(playlists: List<Playlist>?) {
        this.playlists = playlists ?: emptyList()
    }

    fun isMixtapeId(mediaId: String): Boolean = mediaId.startsWith(MIXTAPE_PREFIX)

    @Synchronized
    fun findMixtape(mediaId: String): Mixtape? =
            scopes.values.flatten().firstOrNull { MIXTAPE_PREFIX + it.id == mediaId }

    @Synchronized
    fun findPlaylist(mediaId: String): Playlist? =
            playlists.firstOrNull { PLAYLIST_PREFIX + it.id == mediaId }

    /** The first mixtape of the first loaded scope, or null when none is loaded. */
    @Synchronized
    fun getFirstMixtape(): Mixtape? = scopes.values.flatten().firstOrNull()

    /** The playlists item is there only while the user has playlists. */
    @Synchronized
    fun getRootItems(): List<MediaItem> {
        val items = ArrayList<MediaItem>()
        for (scopeId in scopes.keys) {
            items.add(item(SCOPE_PREFIX + scopeId, scopeId, null, null, MediaItem.FLAG_BROWSABLE))
        }
        if (playlists.isNotEmpty()) {
            items.add(item(PLAYLISTS_ID, "Playlists", null, null, MediaItem.FLAG_BROWSABLE))
        }
        return items
    }

    /** An unknown parent has no children. */
    @Synchronized
    fun getChildren(parentId: String): List<MediaItem> {
        if (parentId == PLAYLISTS_ID) {
            return playlists.map { item(PLAYLIST_PREFIX + it.id, it.name, null, null, MediaItem.FLAG_PLAYABLE) }
        }
        val mixtapes = if (parentId.startsWith(SCOPE_PREFIX)) scopes[parentId.removePrefix(SCOPE_PREFIX)] else null
        return mixtapes?.map {
            item(MIXTAPE_PREFIX + it.id, it.title, it.artist, it.cover, MediaItem.FLAG_PLAYABLE)
        } ?: emptyList()
    }

    private fun item(mediaId: String, title: String?, subtitle: String?, iconUrl: String?, flags: Int): MediaItem {
        val description = MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconUri(iconUrl?.let { Uri.parse(it) })
                .build()
        return MediaItem(description, flags)
    }
}
