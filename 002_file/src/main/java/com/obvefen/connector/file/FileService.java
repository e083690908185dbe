/*
 * Stores uploaded multipart files under a checked root directory and, when a descriptor template
 * exists, writes a FreeMarker-rendered descriptor next to them. saveSubmission creates a random
 * UUID as the submission ID and resolves the target directory through targetDir, which rejects
 * paths outside the root. It then writes each upload through saveFiles and save, with names
 * produced by the two filename overloads. The setters and the injected template configuration set
 * shared fields that are read on every call. The descriptor step runs only if
 * setTemplateConfiguration found file-descriptor.ftl.
 */
package com.obvefen.connector.file;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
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
 * Handles a form submission by storing filename(s) and a descriptor to a given directory
 * <p>
 * Customization:
 * <p>
 * Descriptor format: to change the descriptor format, provide a file-descriptor.ftl template.
 * Without that template no descriptor is generated.
 * <p>
 * Descriptor suffix: by default, .xml. Can be customized using the "connector.file.descriptor.suffix" property
 * <p>
 * Filename: by default, UUID-based name. For example:  1b6c8250-23ec-4519-ae47-42562a5219fd_1.pdf.
 * Can be customized using the "connector.file.name.keep" property
 * <p>
 * Directory per submission: by default, all files are stored in the root directory.
 * Can be customized using the  "connector.file.dir.submission" property
 */
public class FileService implements SubmissionService {

    private static final Logger LOG = LoggerFactory.getLogger(FileService.class);

    private static final String encoding = "UTF-8";

    private File rootDir;

    private void setRootDir(String rootDirectory) {
        // A null argument falls back to the JVM's user.home directory.
        rootDir = new File(rootDirectory == null ?  System.getProperty("user.home") : rootDirectory);
        if(!rootDir.exists()) {
            throw new IllegalArgumentException("Root directory not found: "+rootDirectory);
        }
        if(!rootDir.isDirectory()) {
            throw new IllegalArgumentException("Root directory exists but is not a directory: "+rootDirectory);
        }
    }

    private Template descriptorTemplate;

    /**
     * If the template is not found, descriptorTemplate stays null and saveSubmission skips the
     * descriptor; any other loading error stops configuration with a RuntimeException.
     */
    @Autowired
    public void setTemplateConfiguration(Configuration configuration) {
        try {
            descriptorTemplate = configuration.getTemplate("file-descriptor.ftl");
        }
        catch(TemplateNotFoundException nfe) {
            LOG.warn("No file-descriptor.ftl found. Assuming no descriptor required");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean keepFileName = false;

    private boolean dirPerSubmission = false;

    /**
     * This is appended verbatim after the submission ID, so it must include its own dot, e.g.
     * ".xml".
     */
    private String descriptorSuffix;

    /**
     *
     * @param rootDir root directory where the files should be stored
     */
    public FileService(String rootDir) {
       setRootDir(rootDir);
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

    /**
     * The caller's metadata map is changed in place, because the saved file paths are added under
     * "submission.file.name", so it must accept put.
     */
    @Override
    public void saveSubmission(List<MultipartFile> files, String submissionDir, Map<String, List<String>> metadata) {
        // 1. Generate submission ID
        String submissionId = UUID.randomUUID().toString();
        // 2. Determine target directory
        File dir = targetDir(submissionDir,submissionId);
        // 3. Save file(s) in the directory
        List<String> filenames = saveFiles(files, submissionId, dir);
        // 4. Generate descriptor
        if(descriptorTemplate != null) {
            // Add filenames to the metadata
            metadata.put("submission.file.name",filenames);
            // The descriptor shares the submission ID but has no sequence number, e.g.
            // "<uuid>.xml" beside "<uuid>_1.pdf".
            generateDescriptor(metadata,dir,submissionId);
        }
    }

    private List<String> saveFiles(Collection<MultipartFile> files, String submissionId, File dir) {
        // Sequence numbers start at 1 and follow the iteration order of the collection.
        int i = 1;
        List<String> filenames = new ArrayList<String>(1);
        for(MultipartFile file:files) {
            filenames.add(save(dir,file,filename(file,submissionId,i++)));
        }
        return filenames;
    }

    private void generateDescriptor(Map<String, List<String>> parameters, File dir, String submissionId) {
        Writer file = null;
        try {
            // With a null sequence, the name is just the submission ID plus descriptorSuffix.
            file = new OutputStreamWriter(new FileOutputStream(new File(dir,filename(submissionId,null,descriptorSuffix))), encoding);
            // The template reads the metadata under the single key "params".
            Map<String, Map<String, List<String>>> model = new HashMap<String, Map<String, List<String>>> (2);
            model.put("params", parameters);
            Environment env = descriptorTemplate.createProcessingEnvironment(model, file);
            env.setOutputEncoding(encoding);
            env.process();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            // A failure while closing is swallowed; errors while writing or rendering are rethrown
            // as RuntimeException.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    private String save(File dir, MultipartFile file, String name) {
        File destination = new File(dir,name);
        try {
            // Commons IO creates missing parent directories, which is how a per-submission or
            // caller-named subdirectory comes into being; the absolute path returned here is what
            // the descriptor lists.
            FileUtils.copyInputStreamToFile(file.getInputStream(), destination);
            return destination.getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File targetDir(String submissionDir, String submissionId){
        // An explicit submissionDir wins; without one, the UUID becomes a subdirectory if
        // dirPerSubmission is set, otherwise "" resolves to the root itself.
        String dir = submissionDir == null ? (dirPerSubmission ? submissionId : "") : submissionDir;
        Path base = Paths.get(rootDir.getAbsolutePath()).normalize();
        Path destination = Paths.get(rootDir.getAbsolutePath(),dir).normalize();
        // Both paths are normalized first, so with root /data a submissionDir of "../etc" becomes
        // /etc and is rejected. Path.startsWith compares whole name components, so /data2 does not
        // match /data.
        if(!destination.startsWith(base)) {
            throw new IllegalArgumentException("Submission directory is outside the root directory: "+submissionDir);
        }
        return destination.toFile();
    }

    private String filename(MultipartFile file, String submissionId, Integer sequence) {
        if(keepFileName) {
            // Strip any path components supplied by the client
            return FilenameUtils.getName(file.getOriginalFilename());
        }
        String extension = getFilenameExtension(file);
        // Extensions keep their case and blank ones add no dot: "report.PDF" as file 1 becomes
        // "<uuid>_1.PDF", while "README" as file 2 becomes "<uuid>_2".
        return filename(submissionId,sequence,StringUtils.isBlank(extension) ? "" : ("."+extension));
    }

    private String filename(String submissionId, Integer sequence, String suffix){
        return submissionId + (sequence == null ? "" : ("_"+sequence) ) + suffix;
    }

    private String getFilenameExtension(MultipartFile file) {
        String filename = file.getOriginalFilename();
        // A null or blank original filename yields an empty extension.
        if(StringUtils.isBlank(filename)) {
            return "";
        }
        return FilenameUtils.getExtension(filename);
    }
}
