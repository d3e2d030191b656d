package com.pelvidor.clipsforbgmi;

/**
 * Values shared across screens.
 */
public class AppConstants {

    /**
     * The folder under Pictures that holds downloads, trimmed clips and the signed-in user's
     * profile photo.
     */
    public static final String folderName = "ClipsForBGMI";
}
