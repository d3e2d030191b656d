package com.pelvidor.clipsforbgmi.fragments;

/**
 * Extra names shared by the screens that send and read them.
 */
public class IntentKeys {

    /**
     * The type of the files passed to FullViewActivity.
     */
    public static final String FILE_TYPE = "FileType";
}
