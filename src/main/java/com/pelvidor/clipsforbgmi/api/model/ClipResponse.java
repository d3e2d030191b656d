package com.pelvidor.clipsforbgmi.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The MV maker server's clip list: {"messages": [clip, ...]}.
 */
public class ClipResponse {

    /**
     * Null, not empty, when the JSON has no "messages".
     */
    @SerializedName("messages")
    List<ClipDto> messages;

    public List<ClipDto> getMessages() {
        return messages;
    }
}
