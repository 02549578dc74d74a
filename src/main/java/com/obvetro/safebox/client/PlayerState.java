package com.obvetro.safebox.client;

/**
 * What the media player screen is playing: the file's path while it is open, "" otherwise.
 */
public class PlayerState {
    public static String currentPath = "";
}
