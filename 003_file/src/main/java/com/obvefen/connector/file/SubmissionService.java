package com.obvefen.connector.file;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * An interface that defines how the connector processes a form submission.
 */
public interface SubmissionService {
    /**
     * Process the submission.
     *
     * @param files         a list of files to upload
     * @param submissionDir an optional subfolder to save all files to. May be overridden in implementing classes.
     * @param metadata      a map of metadata values taken from the request parameters.
     */
    void saveSubmission(List<MultipartFile> files, String submissionDir, Map<String, List<String>> metadata);
}
