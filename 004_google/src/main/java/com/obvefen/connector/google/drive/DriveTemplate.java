/*
 * Runs Drive API calls as callbacks inside a Spring RetryTemplate and turns their failures into
 * Spring data-access exceptions. A 403 whose first error reason is a rate-limit reason becomes
 * TransientDataAccessResourceException, which the template may retry. Every other API or I/O
 * failure becomes NonTransientDataAccessResourceException. The find, create and upload helpers
 * build their requests inside such callbacks, so a retry re-runs the whole request from the start.
 * setRetryTemplate must be called before any of them.
 */
package com.obvefen.connector.google.drive;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.NonTransientDataAccessResourceException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.multipart.MultipartFile;

public class DriveTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(DriveTemplate.class);

    public static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    public static final String FILE_TYPE = "application/vnd.google-apps.file";

    public static final String DOC_TYPE = "application/vnd.google-apps.document";

    public static final String SHEET_TYPE = "application/vnd.google-apps.spreadsheet";

    /**
     * One listener is shared by all uploads; it keeps no per-upload state and only writes debug
     * log lines.
     */
    private static MediaHttpUploaderProgressListener progressListener = new FileUploadProgressListener();

    /**
     * Read each time a callback runs. When it is a request-scoped proxy, each attempt uses the
     * current request's client.
     */
    private Drive drive;

    private RetryTemplate retryTemplate;

    public DriveTemplate(Drive drive) {
        this.drive = drive;
    }

    public void setRetryTemplate(RetryTemplate retryTemplate) {
        this.retryTemplate = retryTemplate;
    }

    public <T> T execute(final DriveCallback<T> action) {
        // Whatever the retry template finally throws reaches the caller unchanged; after the last
        // attempt the transient exception itself propagates.
        return retryTemplate.execute(new RetryCallback<T, DataAccessException>() {
            @Override
            public T doWithRetry(RetryContext context) throws DataAccessException {
                try {
                    return action.doInDrive(drive);
                } catch (GoogleJsonResponseException e) {
                    // Only the first listed error is inspected. Example: a 403 with reason
                    // userRateLimitExceeded gets up to three attempts under the configured policy,
                    // while a 404 or a 403 with any other reason fails at once.
                    if (e.getDetails() != null && e.getDetails().getCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && e.getDetails().getErrors() != null
                            && !e.getDetails().getErrors().isEmpty() && (e.getDetails().getErrors().get(0).getReason().equals("rateLimitExceeded")
                            || e.getDetails().getErrors().get(0).getReason().equals("userRateLimitExceeded"))) {
                        throw new TransientDataAccessResourceException("Rate limit exceeded. Please retry later.", e);
                    } else {
                        throw new NonTransientDataAccessResourceException("Processing failure.", e);
                    }
                } catch (IOException e) {
                    throw new NonTransientDataAccessResourceException("Communication failure.", e);
                }
            }
        });
    }

    public List<File> find(final String query) {
        return execute(new DriveCallback<List<File>>() {
            @Override
            public List<File> doInDrive(Drive drive) throws IOException {
                // A new list is made per attempt, so a retry after a failed page starts over
                // without duplicating items.
                List<File> result = new ArrayList<File>();
                Drive.Files.List request = drive.files().list();

                // With a null query the request is sent with no q filter.
                if (query != null) {
                    request = request.setQ(query);
                }

                // Pages are fetched until the next-page token is null or empty. Each page's items
                // are appended in the order the server returns them.
                do {
                    FileList files = request.execute();

                    result.addAll(files.getItems());
                    request.setPageToken(files.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                return result;
            }
        });

    }

    public File create(final File file) {
        return execute(new DriveCallback<File>() {
            @Override
            public File doInDrive(Drive drive) throws IOException {
                // Inserts metadata only; no content is sent.
                return drive.files().insert(file).execute();
            }
        });
    }

    public File upload(final File folder, final MultipartFile file) {
        return execute(new DriveCallback<File>() {
            @Override
            public File doInDrive(Drive drive) throws IOException {
                File fileMetadata = new File();
                // The title is the file name supplied by the client, and the new file gets exactly
                // one parent, the given folder.
                fileMetadata.setTitle(file.getOriginalFilename());
                fileMetadata.setParents(Arrays.asList(new ParentReference().setId(folder.getId())));
                // getInputStream is called inside the callback, once for each attempt.
                InputStreamContent mediaContent = new InputStreamContent(FileService.getContentType(file), new BufferedInputStream(file.getInputStream()));
                // The known length lets the uploader size the upload and report progress.
                mediaContent.setLength(file.getSize());
                Drive.Files.Insert insert = drive.files().insert(fileMetadata, mediaContent);
                // The listener is attached only when debug logging is enabled, because it only
                // emits debug lines.
                if (LOGGER.isDebugEnabled()) insert.getMediaHttpUploader().setProgressListener(progressListener);
                return insert.execute();
            }
        });
    }

    /**
     * Lets subclasses replace the client used by later callbacks.
     */
    protected void setDrive(Drive drive) {
        this.drive = drive;
    }

    private static class FileUploadProgressListener implements MediaHttpUploaderProgressListener {
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            switch (uploader.getUploadState()) {
            case INITIATION_STARTED:
                LOGGER.debug("Upload Initiation has started.");
                break;
            case INITIATION_COMPLETE:
                LOGGER.debug("Upload Initiation is Complete.");
                break;
            case MEDIA_IN_PROGRESS:
                // getProgress depends on the content length set in upload.
                LOGGER.debug("Upload percentage: " + uploader.getProgress());
                break;
            case MEDIA_COMPLETE:
                LOGGER.debug("Upload is Complete!");
                break;
            default:
                break;
            }
        }
    }

}
