package com.dorvania.ZikosAppsDev;

/**
 * Stand-in for the audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands over as the one to play.
 */
public class AudioService {
    // The playlist to play
    static volatile Playlist playlist;

    /**
     * Take a loaded playlist as the one to play
     *
     * @param loaded The loaded playlist
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The field is volatile, so other threads see a newly set playlist at once. The last call
        // wins.
        playlist = loaded;
    }

    /**
     * Take an expanded playlist as the one to play
     *
     * @param expanded The expanded playlist
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
