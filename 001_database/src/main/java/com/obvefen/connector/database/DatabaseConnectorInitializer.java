package com.obvefen.connector.database;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * This Spring initializer invoked very early on Spring application startup allows us to override DB connector configuration
 * resource by simply specifying the property obvefen.connectors.database.configuration. If that property is not set,
 * the config file resource will be automatically defaulted to the first of the following that exists:
 *   1. An external file config/configuration.xml
 *   2. An external file configuration.xml
 * If none exists, the KIOSK profile is activated.
 */
public class DatabaseConnectorInitializer implements ApplicationContextInitializer<ConfigurableWebApplicationContext> {
	/**
	 * Profile used for kiosk environment.
	 */
	public static final String KIOSK_PROFILE = "KIOSK";
    
    /**
     * Config file property which can be set on the environment.
     */
    public static final String CONFIG_FILE_PROPERTY = "obvefen.connectors.database.configuration";

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectorInitializer.class);
    
    /**
     * Default resource loader.
     */
	private ResourceLoader resourceLoader = new DefaultResourceLoader();
	
	@Override
	public void initialize(ConfigurableWebApplicationContext appContext) {
		ConfigurableEnvironment env = appContext.getEnvironment();
		
        String config = env.getProperty(CONFIG_FILE_PROPERTY);

        // ResourceUtils.isUrl is false for a null property, so an unset property falls through to
        // the file search below. A value that is already a URL is left in the environment
        // unchanged.
        if (ResourceUtils.isUrl(config)) {
        	/*
        	 * If its URL based (e.g. file:conf/configuration.xml), just use it
        	 */
            return;
        }

		// A plain path is resolved against the working directory at startup. For example,
		// conf/configuration.xml becomes "file:" followed by that absolute path, so later lookups
		// no longer depend on the directory.
		if (!StringUtils.isEmpty(config)) {
        	/*
        	 * Its probably not URL based path (e.g. conf/configuration.xml). Lets convert it to URL based.
        	 */			
			config = "file:"+new File(config).getAbsolutePath();

			setConfigFile(env, config);
			
        	return;
		}
		
		try {
			/*
			 * Get config as external config/configuration.xml.
			 */
			Resource configResource = this.resourceLoader.getResource("file:"+new File("config/configuration.xml").getAbsolutePath());
			// config/configuration.xml is checked first, so it wins when both files exist.
			if (!configResource.exists()) {
				/*
				 * Get config as external configuration.xml.
				 */
				configResource = this.resourceLoader.getResource("file:"+new File("configuration.xml").getAbsolutePath());
			}

			if (configResource.exists()) {
				LOGGER.info("Found configuration file at {}", configResource.getURI());
			
				setConfigFile(env, configResource.getURI().toString());

				return;
			}
			
			/*
			 * No configuration found, lets default profile to KIOSK.
			 */
			appContext.getEnvironment().addActiveProfile(KIOSK_PROFILE);
			
		} catch (IOException e) {
			// initialize cannot throw checked exceptions, so a getURI failure is rethrown
			// unchecked and aborts startup.
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Publishes the resolved location under CONFIG_FILE_PROPERTY for the rest of the application.
	 */
	protected void setConfigFile(ConfigurableEnvironment env, String configPath) {
    	/*
    	 * Got a config resource. Set it in the environment.
    	 */
		Map<String,Object> props = new HashMap<String,Object>();
		
		props.put(CONFIG_FILE_PROPERTY, configPath);
		
		// addFirst gives this source precedence over every other source. It therefore shadows the
		// original relative value of the same property.
		env.getPropertySources().addFirst(new MapPropertySource("Local Configuration", props));
	
	}
	
}
