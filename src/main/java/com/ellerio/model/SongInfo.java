package com.ellerio.model;

/**
 * One song of the phone's audio library.
 */
public class SongInfo {
    public int id;
    public String title;
    public String path;
}
