package com.obvefen.connector.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@RestController
public class FileController {
    private static final String OBVEFEN_SIGNATURE="obvefen-signature=true";
    private static final String OBVEFEN_SIGNATURE_IMAGE="obvefen-signature-image=true";

    @Value("${connector.file.metadata.prefix:md.}")
    private String metadataPrefix;

    @Autowired
    private SubmissionService submissionService;

    @RequestMapping(value = "/submission", method = RequestMethod.POST)
    public void saveSubmission(MultipartHttpServletRequest request,
                                   @RequestParam(value = "submission.dir", required = false) String submissionDir) {
        // Parts with a signature marker in their content type are dropped before saving. Files
        // from every other part name are kept.
        final List<MultipartFile> files = selectFiles(getFiles(request));
        submissionService.saveSubmission(files, submissionDir, getMetadata(request.getParameterMap()));
    }

    private List<MultipartFile> getFiles(MultipartHttpServletRequest request) {
        List<MultipartFile> files = new ArrayList<>();
        for (List<MultipartFile> values : request.getMultiFileMap().values()) {
            files.addAll(values);
        }
        return files;
    }

    private Map<String, List<String>> getMetadata(Map<String, String[]> params) {
        final Map<String, List<String>> result = new HashMap<>();
        for (String key : params.keySet()) {
            if (!key.startsWith(metadataPrefix)) continue;
            // With the default prefix, parameter md.author becomes metadata key author, and every
            // repeated value is kept in order. A parameter named exactly md. yields the empty key.
            final String name = StringUtils.substringAfter(key, metadataPrefix);
            if (!result.containsKey(name)) result.put(name, new ArrayList<String>(1));
            for (String value : params.get(key)) {
                result.get(name).add(value);
            }
        }
        return result;
    }

    private List<MultipartFile> selectFiles(Collection<MultipartFile> files) {
        List<MultipartFile> selected = new ArrayList<>();
        for (MultipartFile file : files) {
            if (canUpload(file.getContentType())) selected.add(file);
        }
        return selected;
    }

    private boolean canUpload(final String contentType) {
        // These are substring checks on the whole content type, parameters included. Both markers
        // are tested because the image marker does not contain the plain one.
        return !contentType.contains(OBVEFEN_SIGNATURE_IMAGE) && !contentType.contains(OBVEFEN_SIGNATURE);
    }
}
