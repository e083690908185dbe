/*
 * Loads the connector's XML configuration from a resource, then for each enabled query set gets a
 * DataSource, logs database and driver details, runs Flyway migrations from a folder beside the
 * configuration file, and prepares every operation's SQL to check it. The loaded configuration and
 * any whole-file error sit in volatile fields, while per-query-set failures go into a synchronized
 * map keyed by query set name. start() loads once on the calling thread and, when updateInterval
 * is positive, schedules run() on a single background thread, which reloads when the file's
 * modification time is newer than the last load. Before a reload of a loaded configuration,
 * terminate() empties the DataSource, metadata and schema caches.
 */
package com.obvefen.connector.database.service;

import com.obvefen.connector.database.configuration.ConfigurationDigester;
import com.obvefen.connector.database.configuration.ConfigurationException;
import com.obvefen.connector.database.configuration.Operation;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QuerySet;
import com.obvefen.connector.database.util.DBUtil;
import com.obvefen.connector.database.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;

import org.apache.commons.io.output.XmlStreamWriter;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.internal.database.DatabaseFactory;
import org.flywaydb.core.internal.database.base.Database;
import org.flywaydb.core.internal.resource.filesystem.FileSystemResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.boot.web.embedded.tomcat.TomcatEmbeddedWebappClassLoader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * The configuration service.
 */
@Service
@Configuration
public class ConfigurationService implements Runnable, ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationService.class);

    /**
     * Set by Spring through setApplicationContext and handed to the ConfigurationDigester when
     * parsing.
     */
    private ApplicationContext appContext;
    /**
     * Its file name without the extension also names the sibling folder that holds migration
     * scripts.
     */
    @Value("${obvefen.connectors.database.configuration}")
    private Resource configResource;
    /**
     * Milliseconds between modification checks, 30000 by default; zero or less means no reload
     * thread is created.
     */
    @Value("${obvefen.connectors.database.configuration.updateInterval:30000}")
    private long updateInterval;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private MetaDataService metaDataService;
    @Autowired
    private XMLSchemaService xmlSchemaService;
    @Autowired
    private SchemaValidatorService schemaValidatorService;
    @Autowired
    private PropertyResolver propertyResolver;

    /**
     * Epoch milliseconds of the last load attempt, compared with the resource's lastModified; set
     * to 0 when the file is missing or terminate runs, so the next check reloads any existing
     * file.
     */
    private long configLastUpdate;

    @Autowired
    @Qualifier("configurationContext")
    private JAXBContext jaxbContext;

    /**
     * Replaced as a whole on each load; volatile so request threads see what the reload thread
     * stored. Null while no valid configuration is loaded.
     */
    private volatile com.obvefen.connector.database.configuration.Configuration configuration = null;
    private volatile ConfigurationException configurationError;
    /**
     * Last initialization exception per query set name; removed on a later successful
     * initialization or when the set is unloaded.
     */
    private Map<String, Exception> querySetError = Collections.synchronizedMap(new HashMap<>());

    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> scheduledFuture;

    public ConfigurationService() {
    }

    /**
     * Used outside Spring injection: only the metadata service, resource and interval are set
     * here, so the other services, the resolver and jaxbContext remain null.
     */
    public ConfigurationService(
            final MetaDataService metaDataService, final Resource configResource, final long updateInterval)
            throws ConfigurationException {
        this.metaDataService = metaDataService;
        this.configResource = configResource;
        this.updateInterval = updateInterval;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.appContext = applicationContext;
    }

    @PostConstruct
    public void start() throws ConfigurationException {
        // Loading first, before any scheduling, means start returns only after the initial
        // configuration or its error is in place.
        load();
        if (updateInterval > 0) {
            executorService = Executors.newSingleThreadScheduledExecutor();
            // Fixed-rate task with this object as the Runnable; with the default interval, run()
            // checks the file every 30 seconds, the first check 10 ms after start.
            scheduledFuture = executorService.scheduleAtFixedRate(this, 10, updateInterval, TimeUnit.MILLISECONDS);
        }
    }

    @PreDestroy
    public void stop() {
        if (executorService != null) {
            try {
                // Waits up to 10 seconds for a running reload to finish; if interrupted, cancels
                // it and restores the thread's interrupt flag.
                executorService.shutdown();
                executorService.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.error("Could not await termination of configuration load: shutting down loader thread");
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @return the Resource for the configuration file (or folder)
     */
    public Resource getConfigFile() {
        return configResource;
    }

    /**
     * @return true if the configuration file exists
     */
    public boolean configExists() {
        return configResource.exists();
    }

    /**
     * @return the loaded configuration (may be null)
     */
    public com.obvefen.connector.database.configuration.Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @return the initialization error (if any), otherwise null
     */
    public ConfigurationException getConfigurationError() {
        if (configurationError != null) {
            return configurationError;
        }
        return null;
    }

    /**
     * Get the initialization error (if any) for a query set.
     *
     * @param qs
     *         the query set
     * @return the initialization error (if any), otherwise null
     */
    public Exception getQuerySetError(QuerySet qs) {
        // Null when the named set's last initialization succeeded or has not run.
        return querySetError.get(qs.getName());
    }

    /**
     * Load the configuration and initialize the query sets.
     */
    private void load() throws ConfigurationException {
        // A missing file is not thrown: the error is kept for getConfigurationError, and a zero
        // timestamp lets run() load the file as soon as it appears.
        if (!configResource.exists()) {
            configuration = null;
            configurationError = new ConfigurationException("Configuration file " + configResource + " doesn't exist");
            LOGGER.warn(configurationError.getMessage());
            configLastUpdate = 0;
            return;
        }
        try {
            configurationError = null;
            configuration = new ConfigurationDigester(propertyResolver, appContext).parseConfiguration(configResource);
        } catch (SAXException e) {
            configuration = null;
            configurationError = new ConfigurationException("Invalid configuration file " + configResource + ": " +
                                                            e.toString(), e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn(configurationError.getMessage(), configurationError);
            } else {
                LOGGER.warn(configurationError.getMessage());
            }
            // No return here: configuration is already null, so the initialize() call below
            // returns at once.
            terminate();
        } catch (Exception e) {
            configuration = null;
            configurationError = new ConfigurationException("Invalid configuration file " + configResource + ": " +
                                                            e.getMessage(), e);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn(configurationError.getMessage(), configurationError);
            } else {
                LOGGER.warn(configurationError.getMessage());
            }
            terminate();
            return;
        } finally {
            // Stamped even when parsing fails, so a broken file is parsed again only after it is
            // modified, not on every interval.
            configLastUpdate = new Date().getTime();
        }
        initialize();
    }

    /*
     * Initialize each enabled query set; an initialization failure is recorded for that query set only
     */
    private com.obvefen.connector.database.configuration.Configuration initialize() {
        if (configuration == null) {
            return null;
        }
        // Query sets are handled one by one: a failure is logged and stored, and the loop goes on
        // with the next set.
        configuration.forEach((qs -> {
            if (!qs.isEnabled()) {
                LOGGER.warn("Skipping disabled querySet {} ...", qs.getId());
                return;
            }
            // An empty query set is still initialized, so its DataSource and migrations are still
            // set up.
            if (qs.getQueries().isEmpty()) {
                LOGGER.warn("No queries defined for querySet {}", qs.getId());
            }
            assert qs.getConfiguration() == configuration;
            try {
                initialize(qs);
                // Success clears any error recorded for this name by an earlier load.
                querySetError.remove(qs.getName());
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.warn("Could not initialize querySet " + Utilities.name(qs), e);
                } else {
                    LOGGER.warn("Could not initialize querySet " + Utilities.name(qs) + ": " + e.getMessage());
                }
                LOGGER.warn("Disabling QuerySet {} ...", Utilities.name(qs));
                // The query set stays in the configuration; its failure is visible only through
                // getQuerySetError.
                querySetError.put(qs.getName(), e);
            }
        }));
        return configuration;
    }  // initialize

    /**
     * Flyway's factory inspects the configured DataSource to identify the database; a
     * FlywayException yields null, and migrate() then skips migrations.
     */
    private Database<?> getDatabase(final org.flywaydb.core.api.configuration.Configuration config) {
        try {
            return DatabaseFactory.createDatabase(config, true);
        } catch (FlywayException e) {
            LOGGER.warn("Could not read the database for migrations: " + e.getMessage());
            return null;
        }
    }

    private void initialize(final QuerySet qs) throws ConfigurationException, NamingException, SQLException, IOException {
        LOGGER.info("Initializing QuerySet {} ({} query elements) ...", qs.getId(), qs.getQueries().size());
        // Checked before any connection is made, because the name becomes a path segment of the
        // migration folder.
        if (!isValidName(qs.getName())) {
            throw new ConfigurationException("Invalid querySet name '" + qs.getId() +
                                             "': it must contain only letters, digits, underscores, dashes or dots");
        }

        // DataSourceService caches by query set id, so later calls return this same DataSource
        // until terminate or unload evicts it.
        DataSource ds = dataSourceService.get(qs);
        if (ds == null) {
            throw new ConfigurationException("No DataSource found for querySet " + Utilities.name(qs));
        }

        // Obtained through DataSourceUtils and closed in the finally block whatever migrate or
        // validate throws.
        Connection cn = DataSourceUtils.getConnection(ds);
        DBUtil.logWarnings(LOGGER, cn, Utilities.name(qs));
        try {
            DBUtil.logDatabaseInfo(LOGGER, cn.getMetaData());
            DBUtil.logDriverInfo(LOGGER, cn.getMetaData());
            // Migrations run before validation, so statements may refer to tables the scripts
            // create.
            migrate(qs, ds);
            validate(cn, qs);
        } finally {
            JdbcUtils.closeConnection(cn);
        }

    }  // initialize

    /*
     * Validate all queries
     */
    private void validate(final Connection cn, final QuerySet qs) throws ConfigurationException {
        validateConnectionUrl(cn);
        // check marks are only logged when the default charset can represent them
        boolean isUTF =
                Charset.defaultCharset().equals(Charset.forName("UTF8")) || Charset.defaultCharset().equals(
                        Charset.forName("UTF16"));
        // A failing query is only logged; just the name checks inside validate(cn, qs, q) throw
        // and fail the whole query set.
        for (final Query q : qs.getQueries()) {
            if (validate(cn, qs, q)) {
                LOGGER.info("Validating query {} ... {}", q.getId(), isUTF ? "\u2713" : "OK");
            } else {
                LOGGER.info("Validating query {} ... {}", q.getId(), isUTF ? "\u2717" : "FAILED");
            }
        }
    }  // validate

    /**
     * If MySQL, warn about "useServerPrepStmts" not being set in the connection URL
     */
    private void validateConnectionUrl(final Connection cn) {
        try {
            final DatabaseMetaData metaData = cn.getMetaData();
            if (cn != null && metaData != null && metaData.getURL() != null) {
                if (DatabaseDriver.fromJdbcUrl(metaData.getURL()) == DatabaseDriver.MYSQL) {
                    if (!metaData.getURL().contains("useServerPrepStmts=")) {
                        LOGGER.warn(
                                "NOTE: You can improve query statement validation by adding 'useServerPrepStmts=true' to the MySQL connection URL or by adding " +
                                "'useServerPrepStmts=false' to silence this warning");
                    }
                }
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Returns false for a disabled query or a failing operation; the name rules throw instead,
     * which records the whole query set as failed.
     */
    private boolean validate(final Connection cn, final QuerySet qs, final Query q) throws ConfigurationException {
        if (!q.isEnabled()) {
            LOGGER.warn("Skipping disabled query {} ...", q.getId());
            return false;
        }
        if (StringUtils.isEmpty(q.getName())) {
            throw new ConfigurationException("Empty query name '" + q.getId());
        }
        if (!isValidName(q.getName())) {
            throw new ConfigurationException("Invalid query name '" + q.getId() +
                                             "': it must contain only letters, digits, underscores, dashes or dots");
        }
        // 'schema' matches the name pattern, so it has to be rejected separately.
        if ("schema".equals(q.getName())) {
            throw new ConfigurationException(
                    "Invalid query name '" + q.getId() + "': 'schema' is a reserved word for query names");
        }
        if (q.getOperations().isEmpty()) {
            LOGGER.warn("No operations defined for query {}", q.getId());
        }

        // Uses &= rather than && so every operation is prepared and logged even after one fails;
        // results true, false, true give false.
        boolean valid = true;

        for (final Operation op : q.getOperations()) {
            valid &= validate(cn, qs, q, op);
        }

        return valid;
    }  // validate


    /**
     * A null operation counts as valid; a missing statement or an SQLException while preparing
     * counts as invalid.
     */
    private boolean validate(final Connection cn, final QuerySet qs, final Query q, final Operation op) {
        if (op == null) {
            return true;  // No operation: nothing to validate
        }
        if (!op.hasStatement()) {
            LOGGER.warn("{} statement not defined for query {}", op.getName(), Utilities.name(qs, q));
            return false;
        }
        try {
            // preparing the statement makes the driver check the SQL
            final PreparedStatement s = Utilities.createStatement(cn, -1, -1, op.getSql());
            try {
                // Warnings raised while preparing count as failure: a true result from logWarnings
                // makes this return false.
                return !DBUtil.logWarnings(LOGGER, s, op.getId());
            } finally {
                JdbcUtils.closeStatement(s);
            }
        } catch (SQLException e) {
            LOGGER.warn("Invalid statement for operation {}: {}", op.getId(), e.getMessage());
            return false;
        }
    }  // validate

    private void migrate(final QuerySet qs, final DataSource dataSource) throws NamingException, SQLException, IOException {
        FluentConfiguration config = Flyway.configure();
        // When the context class loader is Tomcat's embedded webapp loader and has a parent,
        // Flyway is configured with that parent loader instead.
        if (Thread.currentThread().getContextClassLoader() instanceof TomcatEmbeddedWebappClassLoader &&
            Thread.currentThread().getContextClassLoader().getParent() != null) {
            config = Flyway.configure(Thread.currentThread().getContextClassLoader().getParent());
        }
        config.dataSource(dataSource);
        // Strips the last extension from the configuration file name to find the migration root,
        // for example connector.xml gives the sibling folder ./connector.
        final Resource configFolder = configResource.createRelative("./" +
                                                                    configResource.getFilename().replaceFirst("." +
                                                                                                              "[a-zA-Z0-9]+$",
                                                                            ""));
        // Without that folder no query set has migrations, and no Flyway database lookup is made.
        if (!configFolder.exists()) {
            return;
        }
        final Database<?> db = getDatabase(config);
        if (db != null) {
            // Scripts are looked up in configFolder/querySetName/dbName, so each query set and
            // database has its own folder; null means no such folder.
            final String location = querySetMigrationLocation(qs, db.getDbName(), configFolder);
            if (location == null) {
                return;
            }
            LOGGER.debug("Migration folder for querySet {}: {}", Utilities.name(qs), location);
            config.locations(location);
            final Flyway flyway = config.load();
            // A FlywayException here propagates out of initialize(qs) and is recorded as that
            // query set's failure.
            flyway.migrate();
        }
    }

    private String querySetMigrationLocation(
            final QuerySet qs, final String dbName, final Resource configFolder) throws IOException {
        // File and URL resources resolve to a java.io.File and give a 'filesystem:' location,
        // classpath resources are checked by path and give 'classpath:', and any other resource
        // type gives null.
        if ((configFolder instanceof FileSystemResource) || (configFolder instanceof UrlResource)) {
            final File migrationFolder = new File(
                    configFolder.getFile(),
                    qs.getName() + "/" + dbName);
            if (migrationFolder.exists() && migrationFolder.isDirectory()) {
                return "filesystem:" + migrationFolder;
            }
        } else if (configFolder instanceof ClassPathResource) {
            final ClassPathResource migrationRs = new ClassPathResource(
                    ((ClassPathResource) configFolder).getPath() + "/" + qs.getName() + "/" + dbName);
            if (migrationRs.exists()) {
                return "classpath:" + migrationRs.getPath();
            }
        }
        return null;
    }

    /*
     * Scheduled task: reload the configuration file and re-initialize the data sources if it was modified
     */
    @Override
    public void run() {
        try {
            // Reloads only when the file is newer than the last load; a deleted file triggers
            // nothing, so the previous configuration stays active.
            if (configResource.exists() && configResource.lastModified() > configLastUpdate) {
                LOGGER.info("Reading configuration from: {}", configResource);
                // Existing DataSources and caches are dropped before load() so the new
                // configuration gets fresh ones.
                terminate();
                load();
            }
        } catch (IOException | ConfigurationException e) {
            // Logged rather than thrown, since an exception escaping run() would stop the
            // scheduled executor from running it again.
            LOGGER.warn("Could not load configuration file " + configResource, e);
        }
    }  // run

    /*
     * Terminate the data sources.
     */
    private void terminate() {
        // With no configuration loaded, nothing is unloaded or cleared.
        if (configuration == null) {
            return;
        }

        // Evicts each set's DataSource and drops its recorded error before the global caches are
        // emptied.
        configuration.forEach(this::unload);

        dataSourceService.clear();
        metaDataService.clear();
        xmlSchemaService.clearAll();
        schemaValidatorService.clearAll();
        configurationError = null;
        // A zero timestamp makes the next run() reload the file unless load() stamps it first.
        configLastUpdate = 0;
    }  // terminate

    private void unload(final QuerySet qs) {
        dataSourceService.clear(qs);
        querySetError.remove(qs.getName());
    }

    /**
     * A name must start with a letter or underscore, followed by letters, digits, underscores,
     * dashes or dots; for example orders.v2 passes, while 2orders and my orders fail.
     */
    private static final Pattern QUERY_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_\\-\\.]*");

    /*
     * @return true if the query name is valid according to the QUERY_NAME_PATTERN pattern
     */
    private boolean isValidName(String name) {
        return QUERY_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * @return the effective configuration (in XML format), or null if no configuration is loaded
     */
    public String getEffectiveConfiguration() throws ConfigurationException {
        if (getConfiguration() == null) {
            return null;
        }
        try {
            final Marshaller marshaller = jaxbContext.createMarshaller();
            // Asks JAXB for indented, human-readable XML.
            marshaller.setProperty("jaxb.formatted.output", true);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // XmlStreamWriter encodes the output as UTF-8 and the buffer is decoded with the same
            // charset, so non-ASCII text round-trips; every JAXB failure below is wrapped with one
            // message.
            marshaller.marshal(getConfiguration(), new XmlStreamWriter(baos, "UTF-8"));
            return baos.toString("UTF-8");
        } catch (PropertyException e) {
            throw new ConfigurationException(
                    "Could not generate effective XML for the effective configuration", e);
        } catch (UnsupportedEncodingException e) {
            throw new ConfigurationException(
                    "Could not generate effective XML for the effective configuration", e);
        } catch (JAXBException e) {
            throw new ConfigurationException(
                    "Could not generate effective XML for the effective configuration", e);
        }
    }  // getEffectiveConfiguration
}
