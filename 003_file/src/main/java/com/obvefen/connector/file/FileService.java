/*
 * Stores each submission's uploaded files under a root directory and, when a descriptor template
 * was found, also writes a descriptor file about them. saveSubmission makes a random id, resolves
 * the target directory (checked to stay under the root), copies each file there, then adds the
 * saved absolute paths to the metadata map and renders the template into the metadata directory.
 * Settings come from the constructor, the setters and the injected FreeMarker configuration, and
 * should all be in place before saveSubmission runs.
 */
package com.obvefen.connector.file;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

/**
 * Implements a submission service that writes files to a folder.
 */
public class FileService implements SubmissionService {
    private static final Logger LOG = LoggerFactory.getLogger(FileService.class);

    // The encoding we use for saving the descriptor
    private static final String encoding = "UTF-8";

    private File rootDir;
    private Template descriptorTemplate;
    private String metadataSubDir;

    // Falls back to the user's home directory; the root must already exist and be a directory
    private void setRootDir(String rootDirectory) {
        rootDir = new File(rootDirectory == null ? System.getProperty("user.home") : rootDirectory);
        if (!rootDir.exists()) {
            // The message shows the argument as given, so it reads null when the home directory
            // was used.
            throw new IllegalArgumentException("Root directory not found: " + rootDirectory);
        }
        if (!rootDir.isDirectory()) {
            throw new IllegalArgumentException("Root directory exists but is not a directory: " + rootDirectory);
        }
    }

    @Autowired
    public void setTemplateConfiguration(Configuration configuration) {
        try {
            // The name is looked up through the configured template loader paths. If it is not
            // found, descriptorTemplate stays null and saveSubmission skips the descriptor, while
            // any other failure stops bean setup.
            descriptorTemplate = configuration.getTemplate("file-descriptor.ftl");
        } catch (TemplateNotFoundException nfe) {
            LOG.warn("No file-descriptor.ftl found. Assuming no descriptor required");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean keepFileName = false;
    private boolean dirPerSubmission = false;
    /**
     * Appended to the submission id, with no sequence number, to form the descriptor's file name.
     */
    private String descriptorSuffix;

    public FileService(String rootDir) {
        setRootDir(rootDir);
    }

    public void setMetadataSubDir(String metadataSubDir) {
        this.metadataSubDir = metadataSubDir;
    }

    public void setKeepFileName(boolean keepFileName) {
        this.keepFileName = keepFileName;
    }

    public void setDirPerSubmission(boolean dirPerSubmission) {
        this.dirPerSubmission = dirPerSubmission;
    }

    public void setDescriptorSuffix(String descriptorSuffix) {
        this.descriptorSuffix = descriptorSuffix;
    }

    @Override
    public void saveSubmission(List<MultipartFile> files,
                               String submissionDir,
                               Map<String, List<String>> metadata) {

        // A new id for every call; it names the generated files, the per-submission folder and the
        // descriptor.
        final String submissionId = UUID.randomUUID().toString();
        final File dir = targetDir(submissionDir, submissionId);
        final List<String> filenames = saveFiles(files, submissionId, dir);
        if (descriptorTemplate != null) {
            // record in the descriptor the list of files just saved
            metadata.put("submission.file.name", filenames);
            // The caller's map is changed in place, and any entry already under this key is
            // replaced.
            generateDescriptor(metadata, metadataDir(dir), submissionId);
        }
    }

    private List<String> saveFiles(Collection<MultipartFile> files, String submissionId, File dir) {
        // The sequence starts at 1 and goes up once per file in list order, giving names such as
        // id_1.pdf, id_2.png.
        int i = 1;
        final List<String> filenames = new ArrayList<>(1);
        for (MultipartFile file : files) {
            filenames.add(save(dir, file, filename(file, submissionId, i++)));
        }
        return filenames;
    }

    private void generateDescriptor(Map<String, List<String>> parameters, File dir, String submissionId) {
        // openOutputStream creates missing parent directories, so the metadata subfolder need not
        // exist yet; try-with-resources closes the writer even when rendering fails.
        try (Writer file = new OutputStreamWriter(FileUtils.openOutputStream(new File(dir, filename(submissionId, null, descriptorSuffix))), encoding)) {
            Map<String, Map<String, List<String>>> model = new HashMap<>(2);
            // The template reads values under "params", for example
            // params["submission.file.name"].
            model.put("params", parameters);
            final Environment env = descriptorTemplate.createProcessingEnvironment(model, file);
            env.setOutputEncoding(encoding);
            env.process();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String save(File dir, MultipartFile file, String name) {
        File destination = new File(dir, name);
        try {
            // Parent directories are created as needed and an existing file is overwritten, so
            // with keepFileName a later upload with the same name replaces an earlier one.
            FileUtils.copyInputStreamToFile(file.getInputStream(), destination);
            return destination.getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File metadataDir(File submissionDir) {
        // The subfolder is resolved against the root, not the submission folder, so descriptors
        // from all submissions end up in one place.
        return metadataSubDir == null ? submissionDir : Paths.get(rootDir.getAbsolutePath(), metadataSubDir).toFile();
    }

    private File targetDir(String submissionDir, String submissionId) {
        // An explicit submissionDir wins over dirPerSubmission; with neither, the empty string
        // resolves to the root itself.
        final String dir = submissionDir == null ? (dirPerSubmission ? submissionId : "") : submissionDir;
        final Path destination = Paths.get(rootDir.getAbsolutePath(), dir);
        // the requested subfolder must stay inside the root directory
        if (!destination.normalize().startsWith(rootDir.toPath().toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("Submission directory outside root directory: " + submissionDir);
        }
        return destination.toFile();
    }

    private String filename(MultipartFile file, String submissionId, Integer sequence) {
        // only the last path segment of the uploaded name is used
        if (keepFileName) return FilenameUtils.getName(file.getOriginalFilename());
        // For example, id abc with upload report.PDF at sequence 1 gives abc_1.PDF, and an upload
        // without an extension gives abc_1.
        final String extension = getFilenameExtension(file);
        return filename(submissionId, sequence, StringUtils.isBlank(extension) ? "" : "." + extension);
    }

    private String filename(String submissionId, Integer sequence, String suffix) {
        // A null sequence, as used for the descriptor, leaves out the underscore part.
        return submissionId + (sequence == null ? "" : "_" + sequence) + suffix;
    }

    private String getFilenameExtension(MultipartFile file) {
        final String filename = file.getOriginalFilename();
        // A null or blank original name yields no extension, rather than being passed to
        // FilenameUtils.
        if (StringUtils.isBlank(filename)) return "";
        return FilenameUtils.getExtension(filename);
    }
}
