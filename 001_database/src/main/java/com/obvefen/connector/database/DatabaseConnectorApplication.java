/*
 * Spring Boot entry point that runs a Restlet application inside an embedded Tomcat. It registers
 * a Restlet ServerServlet on every path, and the application that servlet creates is autowired
 * from the Spring context. The same class supplies the supporting beans: a JNDI-enabled Tomcat
 * factory, the primary queryset DataSource, the servlet filter and context listener, XML parser
 * and schema factories with secure processing on, and the JAXB context for the Configuration
 * class.
 */
package com.obvefen.connector.database;

import com.obvefen.connector.database.configuration.Configuration;
import com.obvefen.connector.database.service.QuerySetDataSource;
import com.obvefen.connector.database.util.VersionHeaderFilter;
import com.noelios.restlet.ext.servlet.ServerServlet;

import java.io.OutputStream;

import javax.sql.DataSource;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import net.sf.ehcache.constructs.web.ShutdownListener;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.output.NullOutputStream;
import org.restlet.Application;
import org.restlet.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletPath;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

@EnableCaching
@SpringBootApplication
public class DatabaseConnectorApplication extends SpringBootServletInitializer implements ApplicationContextAware {

    /**
     * Shared sink that discards every byte written to it.
     */
    public static final OutputStream NULL_OUTPUT_STREAM = NullOutputStream.NULL_OUTPUT_STREAM;

    public static void main(String[] args) {
        // Runs the same builder setup that servlet-container deployment uses through the inherited
        // configure hook, so both launch paths get the same initializer and properties.
        new DatabaseConnectorApplication().configure(new SpringApplicationBuilder()).build().run(args);
    }

    /*
     Customizes the embedded tomcat to enable JNDI naming.
     */
    public static class MyTomcatEmbeddedServletContainerFactory extends TomcatServletWebServerFactory {

        @Override protected TomcatWebServer getTomcatWebServer(Tomcat tomcat) {
            // This runs before the parent creates the server, so the server starts with naming
            // already switched on.
            tomcat.enableNaming();
            return super.getTomcatWebServer(tomcat);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectorApplication.class);

    private ApplicationContext appContext;

    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // Setting spring.config.name makes Spring Boot read dbconnector.* property files instead
        // of application.*.
        return application
                .initializers(new DatabaseConnectorInitializer())
                .bannerMode(Banner.Mode.CONSOLE)
                .sources(DatabaseConnectorApplication.class)
                .properties("spring.config.name:dbconnector");
    }

    /**
     * The context captured here is used later by the Restlet servlet to autowire its application,
     * so it must be set before the first createApplication call.
     */
    @Override public void setApplicationContext(ApplicationContext applicationContext) {
        appContext = applicationContext;
    }

    @Bean
    public MyTomcatEmbeddedServletContainerFactory tomcatFactory() {
        return new MyTomcatEmbeddedServletContainerFactory();
    }

    @Bean
    public DatabaseConnectorServlet restletApplication() {
        return new DatabaseConnectorServlet();
    }

    @Bean
    public ServerServlet dispatcherServlet(final DatabaseConnectorServlet application) {
        return new ServerServlet() {
            @Override
            public Application createApplication(Context context) {
                // The cast requires the Restlet application configured for this servlet to be a
                // DatabaseConnectorServlet; otherwise a ClassCastException is thrown. The instance
                // is then given the Spring context and autowired, which fills its injected fields.
                DatabaseConnectorServlet app = (DatabaseConnectorServlet) super.createApplication(context);
                app.setApplicationContext(appContext);
                appContext.getAutowireCapableBeanFactory().autowireBean(app);
                return app;
            }
        };
    }

    @Bean
    public DispatcherServletPath dispatcherServletPath() {
        return () -> "/*";
    }

    @Bean
    public ServletRegistrationBean<ServerServlet> serverServletRegistration(ServerServlet serverServlet) {
        // Maps the Restlet servlet to every URL under the name dispatcherServlet.
        ServletRegistrationBean<ServerServlet> registration = new ServletRegistrationBean<>(serverServlet,
                "/*");
        registration.setName("dispatcherServlet");
        return registration;

    }

    @Bean
    @Primary
    public DataSource querySetDataSource() {
        return new QuerySetDataSource();
    }

    @Bean
    public DatabaseConnectorContextListener databaseConnectorContextListener() {
        return new DatabaseConnectorContextListener();
    }

    @Bean
    public ShutdownListener ehCacheShutdownListener() {
        return new ShutdownListener();
    }

    @Bean
    public DatabaseConnectorFilter dbConnectorFilter() {
        return new DatabaseConnectorFilter();
    }

    @Bean
    public SAXParserFactory saxParserFactory() throws SAXNotRecognizedException,
            SAXNotSupportedException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // Secure processing turns on the JAXP processing limits for every parser this factory
        // creates.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory;
    }

    @Bean
    public SchemaFactory schemaFactory() throws SAXNotRecognizedException, SAXNotSupportedException {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory;
    }

    @Bean("configurationContext")
    public JAXBContext configurationJAXBContext() throws JAXBException {
        return JAXBContext.newInstance(Configuration.class);
    }

    @Bean("configurationIntrospector")
    protected JAXBIntrospector configurationJAXBIntrospector() throws JAXBException {
        // Within a proxied configuration class, this call returns the configurationContext
        // singleton rather than building a second JAXBContext.
        return configurationJAXBContext().createJAXBIntrospector();
    }

    @Bean
    protected VersionHeaderFilter versionHeaderFilter(
        @Value("${info.build.version}") String version,
        @Value("${info.build.revision}") String revision
    ) {
        return new VersionHeaderFilter(version, revision);
    }

}
