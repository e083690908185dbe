// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

/** Content with a media type and a character set, written out as bytes. */
public abstract class Representation {

    private MediaType mediaType;
    private CharacterSet characterSet;

    protected Representation(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public CharacterSet getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(CharacterSet characterSet) {
        this.characterSet = characterSet;
    }

    public abstract void write(OutputStream out) throws IOException;

    /** The content as text, decoded with the character set (UTF-8 when none). */
    public String getText() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(bytes);
        return new String(bytes.toByteArray(), charset());
    }

    protected Charset charset() {
        return characterSet == null ? StandardCharsets.UTF_8 : Charset.forName(characterSet.getName());
    }
}
