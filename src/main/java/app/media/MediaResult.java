/*
 * Holds an immutable snapshot of a picked file's metadata, made only through the nested Builder:
 * the caller sets whichever values it knows, in any order, then calls build, which copies every
 * Builder field into a matching final field. A value never set stays null, which is why every
 * number is a boxed Long or Double rather than a primitive. Readers must therefore null-check each
 * field before unboxing, since unboxing a null Long throws NullPointerException.
 */
package app.media;

/**
 * What is known of a picked file once it is copied into the cache. Dates are in milliseconds
 * since the epoch; identifierType is 1 for a MediaStore or document id, 2 for a Uri string and 0
 * for a file path.
 */
public class MediaResult {
    public final String filePath;
    public final String displayName;
    public final String identifier;
    public final Long identifierType;
    public final Long size;
    public final Long width;
    public final Long height;
    public final String mimeType;
    public final String uri;
    public final Long dateModified;
    public final Long dateAdded;
    public final Long duration;
    public final Double latitude;
    public final Double longitude;

    /**
     * Private, so build is the only way in; it reads the Builder's private fields directly, which
     * Java allows between a nested class and its outer class.
     */
    private MediaResult(Builder pBuilder) {
        filePath = pBuilder.filePath;
        displayName = pBuilder.displayName;
        identifier = pBuilder.identifier;
        identifierType = pBuilder.identifierType;
        size = pBuilder.size;
        width = pBuilder.width;
        height = pBuilder.height;
        mimeType = pBuilder.mimeType;
        uri = pBuilder.uri;
        dateModified = pBuilder.dateModified;
        dateAdded = pBuilder.dateAdded;
        duration = pBuilder.duration;
        latitude = pBuilder.latitude;
        longitude = pBuilder.longitude;
    }

    @Override
    public String toString() {
        // String concatenation renders a null field as the text null, so the output always lists
        // all fourteen fields, set or not.
        return "MediaResult{filePath=" + filePath + ", displayName=" + displayName
            + ", identifier=" + identifier + ", identifierType=" + identifierType
            + ", size=" + size + ", width=" + width + ", height=" + height
            + ", mimeType=" + mimeType + ", uri=" + uri + ", dateModified=" + dateModified
            + ", dateAdded=" + dateAdded + ", duration=" + duration
            + ", latitude=" + latitude + ", longitude=" + longitude + "}";
    }

    /**
     * Each setter stores one value and returns this so calls chain; calling a setter twice keeps
     * only the last value, and passing null clears it again.
     */
    public static class Builder {
        private String filePath;
        private String displayName;
        private String identifier;
        private Long identifierType;
        private Long size;
        private Long width;
        private Long height;
        private String mimeType;
        private String uri;
        private Long dateModified;
        private Long dateAdded;
        private Long duration;
        private Double latitude;
        private Double longitude;

        public Builder setFilePath(String pFilePath) {
            filePath = pFilePath;
            return this;
        }

        public Builder setDisplayName(String pDisplayName) {
            displayName = pDisplayName;
            return this;
        }

        public Builder setIdentifier(String pIdentifier) {
            identifier = pIdentifier;
            return this;
        }

        public Builder setIdentifierType(Long pIdentifierType) {
            identifierType = pIdentifierType;
            return this;
        }

        public Builder setSize(Long pSize) {
            size = pSize;
            return this;
        }

        public Builder setWidth(Long pWidth) {
            width = pWidth;
            return this;
        }

        public Builder setHeight(Long pHeight) {
            height = pHeight;
            return this;
        }

        public Builder setMimeType(String pMimeType) {
            mimeType = pMimeType;
            return this;
        }

        public Builder setUri(String pUri) {
            uri = pUri;
            return this;
        }

        public Builder setDateModified(Long pDateModified) {
            dateModified = pDateModified;
            return this;
        }

        public Builder setDateAdded(Long pDateAdded) {
            dateAdded = pDateAdded;
            return this;
        }

        public Builder setDuration(Long pDuration) {
            duration = pDuration;
            return this;
        }

        public Builder setLatitude(Double pLatitude) {
            latitude = pLatitude;
            return this;
        }

        public Builder setLongitude(Double pLongitude) {
            longitude = pLongitude;
            return this;
        }

        /**
         * Every call makes a new MediaResult and leaves the Builder's values in place, so the same
         * Builder can be changed and built again without touching earlier results.
         */
        public MediaResult build() {
            return new MediaResult(this);
        }
    }
}
