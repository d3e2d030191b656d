package com.pelvidor.clipsforbgmi.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One MV maker category, filled by Gson from "category".
 */
public class CategoryItem {

    /**
     * Gson sets this by reflection; it stays null when the JSON has no "category".
     */
    @SerializedName("category")
    String category;

    public String getCategory() {
        return category;
    }
}
