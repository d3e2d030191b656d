/*
 * Holds one language name, which Gson fills from the language_name JSON key.
 */
package com.pelvidor.clipsforbgmi.model;

import com.google.gson.annotations.SerializedName;

public class Language {

    @SerializedName("language_name")
    String languageName;

    public String getLanguageName() {
        return languageName;
    }
}
