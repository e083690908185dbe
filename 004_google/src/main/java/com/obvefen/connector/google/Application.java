/*
 * Boots the connector as a Spring Boot application and wires its beans; it runs standalone through
 * main or as a WAR through the servlet initializer. The OAuth client secrets feed the
 * authorization flow that the credential interceptor uses on /documents and /spreadsheets
 * requests. The Drive client and the gdata spreadsheet service are request-scoped and are built
 * from CredentialInterceptor.intercepted() on first use in each request. Singleton DAOs hold
 * scoped proxies to those clients plus one shared retry template, so a single DAO instance works
 * with whichever credential the current request carries. The REST exception resolver maps failures
 * from these layers to HTTP status codes.
 */
package com.obvefen.connector.google;

import com.obvefen.connector.google.credential.CredentialInterceptor;
import com.obvefen.connector.google.drive.DriveService;
import com.obvefen.connector.google.drive.FileDao;
import com.obvefen.connector.google.drive.FileService;
import com.obvefen.connector.google.spreadsheet.SpreadsheetDao;
import com.obvefen.connector.google.spreadsheet.SpreadsheetXmlHandler;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.gdata.client.GoogleService;
import com.google.gdata.client.spreadsheet.FeedURLFactory;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.InvalidEntryException;
import com.google.gdata.util.NotImplementedException;
import com.google.gdata.util.NotModifiedException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceForbiddenException;
import com.google.gdata.util.VersionConflictException;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.retry.backoff.ExponentialRandomBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.util.ResourceUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication
public class Application extends SpringBootServletInitializer {
    /**
     * OAuth scopes requested at consent: the Drive scope plus the two feed scopes used by the
     * gdata spreadsheet client.
     */
    private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive", "https://spreadsheets.google.com/feeds",
            "https://docs.google.com/feeds");
    
    /**
     * Inline client-secrets JSON; when it is non-empty it takes precedence over the file found
     * through clientSecretFilePath.
     */
    @Value("${client.secrets}")
    private String clientSecrets;

    /**
     * Used as a prefix: client_secrets.json is appended verbatim, so the value needs its trailing
     * separator, e.g. classpath:conf/ gives classpath:conf/client_secrets.json.
     */
    @Value("${client.secrets.file.location}")
    private String clientSecretFilePath;
    
    /**
     * Applied as both connect and read timeout, in milliseconds, to every Drive request and to the
     * spreadsheet service.
     */
    @Value("${connector.google.http.timeout}")
    private int timeout;

    /**
     * Falls back to the library's default root URL when the property is absent.
     */
    @Value("${connector.google.drive.root.url:" + Drive.DEFAULT_ROOT_URL + "}")
    private String driveRootUrl;

    /**
     * Falls back to the library's default spreadsheets feed URL when the property is absent.
     */
    @Value("${connector.google.spreadsheets.url:" + FeedURLFactory.DEFAULT_SPREADSHEETS_URL + "}")
    private String spreadsheetsUrl;
    
    
    @Bean
    public HttpTransport httpTransport() {
        return new NetHttpTransport();
    }
    
    @Bean
    public JsonFactory jsonFactory() {
        return new JacksonFactory();
    }

    @Bean
    public GoogleClientSecrets clientSecrets() {
        try {
            if (!StringUtils.isEmpty(clientSecrets)) {
                // Calls to other @Bean methods from inside this class, such as jsonFactory() here,
                // return the container's bean rather than a fresh object, because
                // @SpringBootApplication makes this a proxied configuration class.
                return GoogleClientSecrets.load(jsonFactory(), new StringReader(clientSecrets));
            }

            return GoogleClientSecrets.load(jsonFactory(), new FileReader(ResourceUtils.getFile(clientSecretFilePath + "client_secrets.json")));
        } catch (IOException e) {
            // Any read or parse failure aborts context startup, since the authorization flow
            // cannot be built without secrets.
            throw new RuntimeException(e);
        }
    }
    
    @Bean
    public AuthorizationCodeFlow authorizationCodeFlow() {
        // Offline access with a forced approval prompt makes each consent return a refresh token.
        // The authorization and token endpoints come from the secrets rather than from library
        // defaults.
        return new GoogleAuthorizationCodeFlow.Builder(httpTransport(), jsonFactory(),
                clientSecrets(), SCOPES).setAccessType("offline").setApprovalPrompt("force")
                .setAuthorizationServerEncodedUrl(clientSecrets().getDetails().getAuthUri())
                .setTokenServerUrl(new GenericUrl(clientSecrets().getDetails().getTokenUri()))
                .build();
    }
    
    @Bean
    public CredentialInterceptor credentialInterceptor() {
        CredentialInterceptor bean = new CredentialInterceptor();
        bean.setAuthorizationCodeFlow(authorizationCodeFlow());
        
        return bean;
    }

    @Bean
    public HandlerExceptionResolver restExceptionResolver() {
        SimpleRestExceptionHandler bean = new SimpleRestExceptionHandler();
        bean.setDefaultErrorView("error");
        
        Map<Class<? extends Exception>, Integer> mapping = new HashMap<Class<? extends Exception>, Integer>();
        // IllegalArgumentException covers the missing-parameter checks in DocumentController, so
        // those requests get 400.
        mapping.put(IllegalArgumentException.class, HttpServletResponse.SC_BAD_REQUEST);
        mapping.put(InvalidEntryException.class, HttpServletResponse.SC_BAD_REQUEST);
        mapping.put(AuthenticationException.class, HttpServletResponse.SC_UNAUTHORIZED);
        mapping.put(AuthorizationFailureException.class, HttpServletResponse.SC_UNAUTHORIZED);
        mapping.put(ServiceForbiddenException.class, HttpServletResponse.SC_FORBIDDEN);
        mapping.put(ResourceNotFoundException.class, HttpServletResponse.SC_NOT_FOUND);
        mapping.put(NotModifiedException.class, HttpServletResponse.SC_NOT_MODIFIED);
        mapping.put(NotImplementedException.class, HttpServletResponse.SC_NOT_IMPLEMENTED);
        mapping.put(VersionConflictException.class, HttpServletResponse.SC_CONFLICT);
        // DriveTemplate raises this type for rate-limited calls, and the retry template rethrows
        // it after its last attempt, so exhausted retries reach the client as 503.
        mapping.put(TransientDataAccessResourceException.class, HttpServletResponse.SC_SERVICE_UNAVAILABLE);

        bean.setExceptionMapping(mapping);
        
        return bean;
    }

    @Bean
    public WebMvcConfigurer webMvcConfigurerAdapter() {
        return new WebMvcConfigurer() {       
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // Only requests under these two path groups pass through the credential
                // interceptor.
                registry.addInterceptor(credentialInterceptor()).addPathPatterns("/documents/**").addPathPatterns("/spreadsheets/**");
            }
        };
    }
    
    
    @Bean
    public WebSecurityConfigurerAdapter webSecurityConfigurationAdapter() {
        return new WebSecurityConfigurerAdapter() {
          @Override
          protected void configure(HttpSecurity http) throws Exception {
              // The listed paths, including both API groups, are open at the security layer. Every
              // other path requires HTTP Basic authentication.
              http.authorizeRequests()
                .antMatchers("/consent", "/credential", "/documents/**", "/spreadsheets/**", "/info", "/health")
                .permitAll()
                .anyRequest()
                .authenticated()
                .and().httpBasic().and()
                .csrf().disable();
              }
        };
    }

    /**
     * Not a bean: it is evaluated each time a request-scoped client is built, so that client
     * carries the credential current at that moment.
     */
    private Credential credential() {
        return CredentialInterceptor.intercepted();
    }
    
    /**
     * Decorates the credential's initializer. Delegating first lets it attach authorization, and
     * setting the timeouts afterwards makes these values override any the delegate set.
     */
    private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                requestInitializer.initialize(httpRequest);
                httpRequest.setConnectTimeout(timeout);
                httpRequest.setReadTimeout(timeout);
            }
        };
    }

    /**
     * Request scope with a class proxy lets the singleton FileDao keep one reference that resolves
     * to a fresh Drive client per request. Calls through the proxy outside an active request fail.
     */
    @Bean
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public Drive drive() {
        return new Drive.Builder(httpTransport(), jsonFactory(), setHttpTimeout(credential())).setApplicationName("obvefen-googledocs-1")
                .setRootUrl(driveRootUrl)
                .build();
    }

    @Bean
    public RetryTemplate retryTemplate() {
        RetryTemplate bean = new RetryTemplate();
        
        // Backoff starts at 500 ms and doubles with random stretching, so the at most two waits
        // start from about 500 ms and 1000 ms, well below the 10 s cap.
        ExponentialRandomBackOffPolicy backOffPolicy = new ExponentialRandomBackOffPolicy();
        backOffPolicy.setInitialInterval(500);
        backOffPolicy.setMaxInterval(10000);
        backOffPolicy.setMultiplier(2);
        
        bean.setBackOffPolicy(backOffPolicy);

        Map<Class<? extends Throwable>, Boolean> exceptions = new HashMap<Class<? extends Throwable>, Boolean>(3);
        exceptions.put(TransientDataAccessResourceException.class, true);
        
        // Three attempts in total, and only TransientDataAccessResourceException is retried; any
        // other exception propagates on its first occurrence.
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(3, exceptions);
        bean.setRetryPolicy(retryPolicy);
        
        return bean;
    }

    @Bean
    public FileDao fileDao() {
        // The singleton DAO keeps the Drive scoped proxy plus the shared retry template, which has
        // to be set before any Drive call is made.
        FileDao bean = new FileDao(drive());
        bean.setRetryTemplate(retryTemplate());
        return bean;
    }

    @Bean
    public DriveService fileService() {
        return new FileService(fileDao());
    }

    /**
     * Applies the shared timeouts and the current request's credential to a gdata service.
     */
    public void setCredential(GoogleService service, String serviceName) {
    	service.setConnectTimeout(timeout);
    	service.setReadTimeout(timeout);
        service.setOAuth2Credentials(credential());
    }
    
    /**
     * Controllers inject this name. The request-scoped interface proxy resolves each time to the
     * same singleton FileService, because fileService() goes through the container.
     */
    @Bean
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.INTERFACES)
    public DriveService driveService() {
        return fileService();
    }

    @Bean
    public SAXParserFactory parserFactory() {
        return SAXParserFactory.newInstance();
    }

    @Bean
    public XmlHandler xmlHandler() {
        return new XmlHandler(parserFactory());
    }

    @Bean
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SpreadsheetService spreadsheetAPI() {
        // Rebuilt for each request so it carries that request's credential and timeouts. The
        // singleton SpreadsheetDao reaches it through a class proxy.
        SpreadsheetService service = new SpreadsheetService("obvefen-googlespreadsheets-1");
        setCredential(service, "wise");
        return service;
    }

    @Bean
    public SpreadsheetDao spreadsheetDao() throws MalformedURLException {
        SpreadsheetDao bean = new SpreadsheetDao(spreadsheetAPI());
        bean.setRetryTemplate(retryTemplate());
        // A malformed configured feed URL throws MalformedURLException here and fails this bean at
        // startup.
        bean.setFeedUrlFactory(new FeedURLFactory(spreadsheetsUrl));
        return bean;
    }

    @Bean
    public com.obvefen.connector.google.spreadsheet.SpreadsheetService spreadsheetService() {
        com.obvefen.connector.google.spreadsheet.SpreadsheetService bean = new com.obvefen.connector.google.spreadsheet.SpreadsheetService();
        bean.setXmlHandler(xmlHandler());
        // Both XML handlers share the single SAXParserFactory bean.
        bean.setSsXmlHandler(new SpreadsheetXmlHandler(parserFactory()));
        return bean;
    }
    
    @Bean
    public Filter headerLogContextFilter() {
        // Spring Boot registers Filter beans for every request by default. This two-entry map is
        // passed to the filter as its header configuration.
        HeaderLogContextFilter filter =  new HeaderLogContextFilter();
        Map<String, String> headers = new HashMap<String, String>(3);
        headers.put("user", "destination");
        headers.put("correlation.id", "correlation.id");
        filter.setHeaderNames(headers);
        
        return filter;
    }
    
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // Used when the application is deployed as a WAR into a servlet container; main covers
        // standalone runs.
        return application.sources(Application.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
