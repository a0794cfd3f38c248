// Stand-in for the Google Cast SDK (a device): a plain MediaInfo that lets the app's code run.
package com.google.android.gms.cast;

/** What a receiver is asked to play. */
public class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;

    private final String contentId;
    private String contentType;
    private int streamType;
    private MediaMetadata metadata;
    private long streamDuration;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    /**
     * This stub has only this getter; the Cast SDK's MediaInfo also returns content type, stream
     * type, metadata and duration.
     */
    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            info.streamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
