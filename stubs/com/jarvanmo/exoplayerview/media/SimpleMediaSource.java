// Stand-in for ExoVideoView (com.jarvanmo.exoplayerview), written for this project.
package com.jarvanmo.exoplayerview.media;

/** What ExoVideoView plays: a url (http:, file:, content: ...) or a plain file path. */
public class SimpleMediaSource {

    private final String url;

    public SimpleMediaSource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
