// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.resource;

import org.restlet.data.MediaType;

/** A form in which a resource can answer, by media type. */
public class Variant {

    /**
     * Only the media type is kept here, unlike Restlet's Variant, which also carries languages,
     * encodings and a character set.
     */
    private final MediaType mediaType;

    public Variant(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
