/*
 * Holds one category that Gson maps from JSON: the name from cat_name and the numeric id from id.
 */
package com.pelvidor.clipsforbgmi.model;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("cat_name")
    String categoryName;

    @SerializedName("id")
    int categoryId;

   public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
