// Stand-in for Facebook's com.facebook.share.internal.LikeContent.
package com.facebook.share.internal;

/**
 * The object to like: a page URL or id.
 */
public class LikeContent {

    private final String objectId;

    private LikeContent(Builder builder) {
        objectId = builder.objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    public static class Builder {
        private String objectId;

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public LikeContent build() {
            return new LikeContent(this);
        }
    }
}
