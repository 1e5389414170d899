package com.brivozo.circlemusictageditor;

/**
 * One audio row of the media store: its id, file path, tags and album art content URI.
 */
public class SongInfo {
    public long id;
    public String path;
    public String title;
    public String artist;
    public String album;
    public String artwork;
}
