/*
 * Holds one file's tags as public fields that TrackInfoTask fills from the media retriever. Every
 * field starts as "", so a listener never gets null for a tag; title and genre have no getters.
 */
package com.mivorio.dev841869.app995612;

/**
 * The tags of a track. A tag the file lacks is "".
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    /** No tag that the retriever reads gives an artwork address, so this stays "". */
    public String artworkUrl = "";

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
