/*
 * Filters uploaded multipart files by content type and uploads the rest into a named folder under
 * a parent, creating the folder through the DAO when lookup returns null. Static helpers strip
 * content-type parameters and make file names portable. Folders or documents are also listed as
 * case-insensitive title-to-id maps, with all storage access going through the injected FileDao.
 */
package com.obvefen.connector.google.drive;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.springframework.web.multipart.MultipartFile;

public class FileService implements DriveService {

	private FileDao fileDao;

	private static final String OBVEFEN_SIGNATURE = "obvefen-signature=true";
	private static final String OBVEFEN_SIGNATURE_IMAGE = "obvefen-signature-image=true";
	private static final String OBVEFEN_ATTACHMENT = "obvefen-attachment=true";
	
    public FileService(FileDao fileDao) {
        this.fileDao = fileDao;
    }

	/**
	 * The checks are substring matches on the whole header, applied in order: null passes, any
	 * signature marker is refused, XML passes only with the attachment marker, and everything else
	 * passes.
	 */
	public static boolean canUpload(String contentType) {
		if (contentType == null) {
			return true;
		}
		if (contentType.contains(OBVEFEN_SIGNATURE_IMAGE) || 
				contentType.contains(OBVEFEN_SIGNATURE)) { 
			return false;
		}
		if (contentType.contains("text/xml")) {
			if (contentType.contains(OBVEFEN_ATTACHMENT))
			    return true;
			else
		        return false;
		}
		return true;
	}
	
    public static String getContentType(MultipartFile file) {
    	String contentType = file.getContentType();
    	// Keeps only the part before the first semicolon, so "text/xml; charset=UTF-8" becomes
    	// "text/xml"; null comes back unchanged.
    	if (contentType != null && contentType.indexOf(';') >= 0) {
    		return contentType.substring(0, contentType.indexOf(';'));
    	} else {
    		return contentType;
    	}
    }

    public static String sanitizeFileName (String name) {
    	StringBuffer portableName = new StringBuffer(name.length());
    	//getting only our best friends to digest later...
    	for(int i=0;i<name.length();i++) {
        	Character ch = name.charAt(i);
    		if(!(Character.isLetterOrDigit(ch) || ch == '.'|| ch == '_' || ch =='-')) {
    			portableName.append('_');
    		} else {
    			portableName.append(ch);
    		}
    	}
    	//getting rid of bad company
    	return portableName.toString().replaceAll("_+", "_");
    }
 
    //Upload files to the given folder EXCEPT signatures, signature images and non-attachment XML
	@Override
	public void uploadFiles(String parentFolderId, String folderName,
			List<MultipartFile> files) {
		File folder = fileDao.getFolder(parentFolderId, folderName);
		if (folder == null) {
			folder = fileDao.createFolder(parentFolderId, folderName);
		}
		fileDao.upload(folder, filesToUpload(files));
	}

	public static List<MultipartFile> filesToUpload(List<MultipartFile> files) {
		List<MultipartFile> uploadable = new ArrayList<MultipartFile>(1);
		for (MultipartFile file : files) {
			// Tests the raw content type rather than getContentType's stripped form, so markers
			// carried as parameters are still seen.
			if(canUpload(file.getContentType())) {				
				uploadable.add(file);
			}
		}
		return uploadable;
	}
	
	@Override
	public TreeMap<String, String> listAllFoldersByTitleAndId(boolean root) {
		List<File> folders = fileDao.findFolders(root);
		// An empty result gives null rather than an empty map, so callers must check for null.
		if (folders.isEmpty()) {
			return null;
		}
		return mapTitleAndId(folders);
	}

	private TreeMap<String, String> mapTitleAndId(List<File> files) {
		// Titles that differ only in case share one key, and the id of the later file in the list
		// wins.
		TreeMap<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (File file : files) {
			map.put(file.getTitle(), file.getId());
		}
		return map;
	}
	
	@Override
	public TreeMap<String, String> listAllFilesByTitleAndId() {
		List<File> documents = fileDao.findAllDocuments();
		if (documents.isEmpty()) {
			return null;
		}
		return mapTitleAndId(documents);
	}
}
