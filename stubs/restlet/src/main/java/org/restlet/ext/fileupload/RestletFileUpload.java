// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.ext.fileupload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.restlet.resource.Representation;

/** Parses a multipart entity into its parts; the boundary comes with the entity's media type. */
public class RestletFileUpload extends FileUpload {

    public RestletFileUpload(FileItemFactory fileItemFactory) {
        super(fileItemFactory);
    }

    public List<FileItem> parseRepresentation(final Representation entity) throws FileUploadException, IOException {
        // The whole entity is read into memory before parsing; Restlet's class hands the
        // representation's stream to the parser without copying it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        entity.write(bytes);
        final byte[] content = bytes.toByteArray();
        return parseRequest(new UploadContext() {
            public String getCharacterEncoding() {
                return entity.getCharacterSet() == null ? null : entity.getCharacterSet().getName();
            }

            public String getContentType() {
                return entity.getMediaType().toString();
            }

            @Deprecated
            public int getContentLength() {
                return content.length;
            }

            public long contentLength() {
                return content.length;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(content);
            }
        });
    }
}
