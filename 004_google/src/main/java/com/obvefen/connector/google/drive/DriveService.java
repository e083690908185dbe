/*
 * Contract the controller uses to upload multipart files into a named folder and to list files or
 * folders as sorted TreeMaps.
 */
package com.obvefen.connector.google.drive;

import java.util.List;
import java.util.TreeMap;

import org.springframework.web.multipart.MultipartFile;

public interface DriveService {

    void uploadFiles(String parentFolderId, String folderName, List<MultipartFile> files);

    TreeMap<String, String> listAllFoldersByTitleAndId(boolean root);
    TreeMap<String, String> listAllFilesByTitleAndId();


}
