package com.obvefen.connector.file;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.freemarker.FreeMarkerProperties;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.ui.freemarker.FreeMarkerConfigurationFactory;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

/**
 * Spring Boot entry point and bean configuration for the file connector.
 */
@SpringBootApplication
public class Application extends SpringBootServletInitializer {
    @Autowired
    protected FreeMarkerProperties properties;

    protected void applyProperties(FreeMarkerConfigurationFactory factory) {
        factory.setTemplateLoaderPaths(properties.getTemplateLoaderPath());
        factory.setDefaultEncoding(properties.getCharset().name());
        // Templates are always resolved through Spring's resource loading instead of direct file
        // access, so loader paths such as classpath locations inside a packaged archive still
        // work.
        factory.setPreferFileSystemAccess(false);
        Properties settings = new Properties();
        // The Boot settings map is copied into a Properties object because that is the type the
        // factory accepts. Every entry reaches FreeMarker unchanged.
        settings.putAll(properties.getSettings());
        factory.setFreemarkerSettings(settings);
    }

    /**
     * This allows the endpoint to be authenticated via HTTP basic authentication.
     */
    @Bean
    public WebSecurityConfigurerAdapter webSecurityConfigurationAdapter() {
        return new WebSecurityConfigurerAdapter() {
            @Override
            protected void configure(HttpSecurity http) throws Exception {
                // Only /submission, /info and /health are open. Every other endpoint needs HTTP
                // basic credentials. CSRF protection is off, so clients can POST submissions
                // without a token.
                http.authorizeRequests()
                        .antMatchers("/submission", "/info", "/health").permitAll()
                        .anyRequest().authenticated()
                        .and()
                        .httpBasic()
                        .and()
                        .csrf().disable();
            }
        };
    }

    @Bean
    public FreeMarkerConfigurer freeMarkerConfigurer() {
        FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
        // This bean takes the place of the auto-configured configurer, so the Boot properties have
        // to be applied here explicitly.
        applyProperties(configurer);
        return configurer;
    }


    /**
     * The SubmissionService implementation used by the Rest controller. You
     * may inject a different implementation here as long as it implements the SubmissionService interface.
     *
     * @param rootDir          The location to store files under. Defaults to the user's home directory.
     * @param metadataSubDir   The optional directory to use for storing the file descriptors. Set this if you don't want
     *                         the descriptors co-mingled with the uploaded files.
     * @param descriptorSuffix The suffix to use for descriptor files
     * @param keepFileName     true to keep the uploaded filename as the name for the stored file. false if you want the
     *                         connector to generate a name for the file, which is submissionId_[sequence]+file extension.
     *                         Defaults to false.
     * @param dirPerSubmission true to save all files for a submission to a dedicated folder. The folder name will
     *                         be the generated id of the submission. Defaults to false.
     */
    @Bean
    public SubmissionService submissionService(@Value("${connector.file.root.dir:#{null}}") String rootDir,
                                               @Value("${connector.file.metadata.subdir:#{null}}") String metadataSubDir,
                                               @Value("${connector.file.descriptor.suffix:.xml}") String descriptorSuffix,
                                               @Value("${connector.file.name.keep:false}") boolean keepFileName,
                                               @Value("${connector.file.dir.submission:false}") boolean dirPerSubmission) {
        // The constructor throws if the root is missing or is not a directory, which stops the
        // application from starting. A null rootDir means the user's home directory.
        FileService fs = new FileService(rootDir);
        fs.setMetadataSubDir(metadataSubDir);
        fs.setDescriptorSuffix(descriptorSuffix);
        fs.setDirPerSubmission(dirPerSubmission);
        fs.setKeepFileName(keepFileName);
        // Spring still runs the @Autowired setter on the returned instance, and that setter loads
        // the descriptor template.
        return fs;
    }

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
