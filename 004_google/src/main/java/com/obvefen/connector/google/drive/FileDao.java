/*
 * Builds Drive query strings for files and folders and runs them through DriveTemplate's find,
 * create and upload helpers. Each helper call gets the template's retry handling and error
 * translation.
 */
package com.obvefen.connector.google.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class FileDao extends DriveTemplate {

    public FileDao(Drive drive) {
        super(drive);
    }

    public List<File> findAllDocuments() {
        // Matches everything that is not a folder; no trashed filter is applied in this query.
        return find("mimeType!='" + FOLDER_TYPE + "'");
    }

    public List<File> findFolders(boolean root) {
        String query = "mimeType='" + FOLDER_TYPE + "' and trashed=false";
        // With root true the query ends with and 'root' in parents, which limits the results to
        // top-level folders.
        if (root) query += " and 'root' in parents";
        return find(query);
    }

    public File getFolder(String parentFolderId, String folderName) {
        File folder = null;
        // A blank parent falls back to the root alias. Example: the title O'Brien is sent as
        // O\'Brien.
        if (StringUtils.isBlank(parentFolderId)) {
            parentFolderId = "root";
        }

        List<File> result = find("mimeType='" + FOLDER_TYPE + "' and trashed=false and title='" + escapeQueryValue(folderName) + "' and '"
                + escapeQueryValue(parentFolderId) + "' in parents");
        if (result != null && !result.isEmpty()) {
            // When several folders share the title, the first one find returns wins; no match
            // yields null.
            folder = result.get(0);
        }
        return folder;
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value.
    private static String escapeQueryValue(String value) {
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
    }

    public File createFolder(String parentFolderId, String folderName) {
        File body = new File();
        body.setTitle(folderName);
        body.setMimeType(FOLDER_TYPE);

        // Set the parent folder.
        if (StringUtils.isNotBlank(parentFolderId)) {
            body.setParents(Arrays.asList(new ParentReference().setId(parentFolderId)));
        }

        // With a blank parent id the parents list stays unset, so the insert names no parent.
        return create(body);
    }

    public void upload(final File folder, final List<MultipartFile> files) {

        // Files are uploaded one at a time, each in its own retried call. A failure stops the
        // loop, and files already uploaded stay in the folder.
        for (MultipartFile file : files) {
            upload(folder, file);
        }
    }

}
