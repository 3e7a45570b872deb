/*
 * Stand-in for the JW Player SDK, which no package registry here serves: a media item, made by
 * its Builder, holding the file and title that the app gives it.
 */
package com.longtailvideo.jwplayer.media.playlists;

public class PlaylistItem {
    private final String mFile;
    private final String mTitle;

    private PlaylistItem(Builder builder) {
        mFile = builder.mFile;
        mTitle = builder.mTitle;
    }

    public String getFile() {
        return mFile;
    }

    public static class Builder {
        private String mFile;
        private String mTitle;

        public Builder file(String file) {
            mFile = file;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public PlaylistItem build() {
            return new PlaylistItem(this);
        }
    }
}
