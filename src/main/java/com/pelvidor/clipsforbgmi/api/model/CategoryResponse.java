package com.pelvidor.clipsforbgmi.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The MV maker server's category list: {"messages": [{"category": ...}, ...]}.
 */
public class CategoryResponse {

    /**
     * Null, not empty, when the JSON has no "messages".
     */
    @SerializedName("messages")
    List<CategoryItem> messages;

    public List<CategoryItem> getMessages() {
        return messages;
    }
}
