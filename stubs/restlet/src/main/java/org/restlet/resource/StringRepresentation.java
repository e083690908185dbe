// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.resource;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

/** Text content; text/plain and UTF-8 unless told otherwise. */
public class StringRepresentation extends Representation {

    private final String text;

    public StringRepresentation(CharSequence text) {
        this(text, MediaType.TEXT_PLAIN);
    }

    public StringRepresentation(CharSequence text, MediaType mediaType) {
        super(mediaType);
        this.text = text == null ? null : text.toString();
        setCharacterSet(CharacterSet.UTF_8);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        if (text != null) {
            out.write(text.getBytes(charset()));
        }
    }
}
