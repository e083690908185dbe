/*
 * Boots a Spring Boot application that builds the FreeMarker configurer by hand and registers a
 * FileService as the SubmissionService. The FreeMarker properties bound by Spring are injected
 * into a field, and freeMarkerConfigurer passes them through applyProperties, which copies the
 * loader paths, charset and settings onto the configurer. The connector.file.* properties are
 * injected into submissionService as arguments, and the resulting FileService is what other beans
 * receive as the SubmissionService.
 */
package com.obvefen.connector.file;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.freemarker.FreeMarkerProperties;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.ui.freemarker.FreeMarkerConfigurationFactory;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

/**
 * Overrides default auto-configuration of the freemarker Template Configuration
 * so that templates are not loaded through file system access.
 */
@SpringBootApplication
public class Application extends SpringBootServletInitializer {

    @Autowired
    protected FreeMarkerProperties properties;

    protected void applyProperties(FreeMarkerConfigurationFactory factory) {
        factory.setTemplateLoaderPaths(this.properties.getTemplateLoaderPath());
        factory.setDefaultEncoding(this.properties.getCharset().name());
        // With false, the factory resolves template paths through Spring's resource loading
        // instead of opening them as directories.
        factory.setPreferFileSystemAccess(false);
        Properties settings = new Properties();
        // The factory takes a java.util.Properties, so the bound settings map is copied into a new
        // one.
        settings.putAll(this.properties.getSettings());
        factory.setFreemarkerSettings(settings);
    }

    @Bean
    public FreeMarkerConfigurer freeMarkerConfigurer() {
        FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
        applyProperties(configurer);
        return configurer;
    }

    /**
     * A missing root dir property evaluates to null, which FileService replaces with user.home;
     * the suffix defaults to .xml and both flags default to false.
     */
    @Bean
    public SubmissionService submissionService(
             @Value("${connector.file.root.dir:#{null}}") String rootDir,
             @Value("${connector.file.descriptor.suffix:.xml}") String descriptorSuffix,
             @Value("${connector.file.name.keep:false}") boolean keepFileName,
             @Value("${connector.file.dir.submission:false}")boolean dirPerSubmission) {
      // The constructor checks the root directory at once, so a missing or non-directory root
      // fails bean creation at startup.
      FileService fs = new FileService(rootDir);
      fs.setDescriptorSuffix(descriptorSuffix);
      fs.setDirPerSubmission(dirPerSubmission);
      fs.setKeepFileName(keepFileName);
      return fs;
    }

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

}
