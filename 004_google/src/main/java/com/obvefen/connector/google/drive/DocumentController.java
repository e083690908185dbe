/*
 * Exposes POST endpoints under /documents that list Drive files or folders as JSON and upload
 * multipart files into a named folder. Every call goes through the request-scoped driveService
 * bean, so the Drive work runs with the current request's credential.
 */
package com.obvefen.connector.google.drive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@RestController
@RequestMapping(value = "/documents")
public class DocumentController {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentController.class);
    
    private DriveService service;

    /**
     * Injected by name because two DriveService beans exist: this request-scoped proxy and
     * fileService.
     */
    @Resource(name="driveService")
    private void setService(DriveService service) {
        this.service = service;
    }
    
    @RequestMapping(value = "/list", method = RequestMethod.POST, produces= MediaType.APPLICATION_JSON_VALUE)
    public String listFiles() throws Exception {
        Map<String, String> docMap = service.listAllFilesByTitleAndId();
        // A null map gives a null return and therefore an empty response body.
        if (docMap == null) return null;
        
        return toJson(docMap);
    }

    /**
     * Each map entry becomes an object with name set to the key and key set to the value. A
     * TreeMap from the service keeps the output key-sorted, e.g. {A=1} becomes
     * [{"name":"A","key":"1"}].
     */
    private String toJson(Map<String, String> docMap) throws JSONException {
        JSONArray jarr = new JSONArray();
        for (String key : docMap.keySet()) {
            JSONObject de = new JSONObject();
            jarr.put(de);
            de.put("name", key);
            de.put("key", docMap.get(key));
        }
        
        return jarr.toString();
    }
    
    @RequestMapping(value = "/upload/upload", method = RequestMethod.POST)
    public void upload(MultipartHttpServletRequest request) {
        List<MultipartFile> files = files(request);
        
        // An upload with no files is only logged; the request still succeeds.
        if (files.isEmpty()){
            LOGGER.warn("No file to upload");
            return;
        }
        
        // The dotted parameter name wins. The underscore form is read only when the dotted one is
        // absent, not when it is blank. A blank final value throws IllegalArgumentException, which
        // Application maps to 400.
        String parentFolderId = request.getParameter("obvefen.google.folderUrl");
        if (parentFolderId == null) {
            parentFolderId = request.getParameter("obvefen_google_folderUrl");
        }
        if (StringUtils.isBlank(parentFolderId)) throw new IllegalArgumentException("Missing parent folder Url");
        
        String folderName = request.getParameter("obvefen.google.submission.folder.name");
        if (folderName == null) {
            folderName = request.getParameter("obvefen_google_submission_folder_name");
        }
        if (StringUtils.isBlank(folderName)) throw new IllegalArgumentException("Missing submission folder name");

        service.uploadFiles(parentFolderId, folderName, files);
    }
    
    private List<MultipartFile> files(MultipartHttpServletRequest request) {
        List<MultipartFile> flatList = new ArrayList<MultipartFile>(1);
        
        // Flattens the parts under every form field name, so files sent under different field
        // names are all uploaded.
        for (List<MultipartFile> files : request.getMultiFileMap().values()) {
            flatList.addAll(files);
        }
        
        return flatList;
    }
    
    @RequestMapping(value = "/upload/list", method = RequestMethod.POST, produces=MediaType.APPLICATION_JSON_VALUE)
    public String listFolders(@RequestParam(required=false) boolean deep) throws Exception {
        Map<String, String> docMap = service.listAllFoldersByTitleAndId(!deep);
        if (docMap == null) return null;
        
        return toJson(docMap);
    }
    
}
