/*
 * A named group of queries that share one data source and a set of date and time formats, bound
 * from XML and completed from environment properties. Queries are stored by name in a map. The
 * data source is a single DataSourceConfiguration, set from XML as either a resource-ref or a
 * resource-def, or built by init from properties when XML set neither. The format getters and
 * emptyStringForEmptyResultSet fall back to the injected ConfigurationProperties while the XML
 * value is null, and the emit-null-columns and rollback-only flags are combined with the parent
 * Configuration. A per-thread current set is mirrored into the logging MDC under queryset.name.
 */
package com.obvefen.connector.database.configuration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@XmlAccessorType(value=XmlAccessType.NONE)
@Scope (value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class QuerySet
{
    // The set must be non-null, because its name goes into the MDC. Pair this with unsetCurrent on
    // the same thread.
    public static void setCurrent( QuerySet querySet )
    {
        current.set( querySet );

        MDC.put( MDC_QUERYSET_NAME, querySet.getName() );
    }

    public static QuerySet getCurrent()
    {
        return current.get();
    }

    public static void unsetCurrent()
    {
        MDC.remove( MDC_QUERYSET_NAME );
        current.remove();
    }

    private final static ThreadLocal<QuerySet> current = new ThreadLocal<>();

    private static final Logger LOGGER = LoggerFactory.getLogger( QuerySet.class );

    private static final String MDC_QUERYSET_NAME = "queryset.name";

    // Optionally we allow all properties to be specified via properties
    // from the environment.
    @XmlTransient
    @Autowired
    private ConfigurationProperties properties;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String dateFormat;

    @XmlAttribute
    private String timeStampFormat;

    @XmlAttribute
    private String timeFormat;

    @XmlAttribute
    private String xmlDateFormat;

    @XmlAttribute
    private String xmlTimeStampFormat;

    @XmlAttribute
    private String xmlTimeFormat;

    // When null, the value comes from the configuration properties (default true).
    @XmlAttribute
    private Boolean emptyStringForEmptyResultSet;

    // init may replace this with a value from properties, passing the XML value in as the default.
    @XmlAttribute
    private boolean enabled = true;

    // Has empty columns returned to the caller
    private boolean emitNullColumns = false;

    // If rollbackOnly is true, the transaction does not commit but always rolls back
    private Boolean rollbackOnly;

    // Parent configuration, which JAXB does not bind. It is null with the no-arg constructor, and
    // the combined flag getters then use only this set's own values.
    @XmlTransient
    private Configuration configuration;

    // Backs both the resource-ref and resource-def properties, so at most one kind is held at a
    // time.
    private DataSourceConfiguration dataSourceConfiguration;

    // Keyed by query name. A later query with the same name replaces the earlier one.
    private Map<String, Query> queries = new HashMap<>();

    public QuerySet()  {
    }

    @Autowired
    public QuerySet( Configuration parent ) {
        this.configuration = parent;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    // The set's name is its whole id, and it forms the first part of query and operation ids.
    public String getId() {
        return getName();
    }

    // Returns null when neither XML nor init supplied a configuration. Otherwise it delegates on
    // every call, with no caching here.
    public DataSource createDataSource() {
        if( getDataSourceConfiguration() == null ) {
            return null;
        }

        DataSource ds = getDataSourceConfiguration().createDataSource();
        LOGGER.debug( "Created DataSource for querySet {}: {}", getName(), ds );
        return ds;
    }

    // The injected properties must be present before this runs. Properties override enabled and
    // emitNullColumns, with the current values as defaults. A data source configuration that XML
    // already set is kept. Otherwise a JNDI name is preferred over a URL, and when neither is
    // present the configuration stays null.
    protected void init() {
        enabled = properties.isEnabled( this, enabled );
        emitNullColumns = properties.isEmitNullColumns( this, emitNullColumns );

        if( dataSourceConfiguration == null)
        {
            if( properties.hasJndiName(this) ) {
                DataSourceReference ref = new DataSourceReference(this);
                ref.setName(properties.getJndiName(this, null));
                LOGGER.info("Creating DataSource for querySet {} from properties: jndi-name={}", getName(), ref);
                dataSourceConfiguration = ref;
            }
            else if( properties.hasUrl( this ) )
            {
                DataSourceDefinition def = new DataSourceDefinition( this );
                def.setUrl( properties.getUrl( this, null ));
                def.setUser( properties.getUser( this, null ));
                def.setPassword( properties.getPassword( this, null ));
                // The driver inferred from the URL is only the fallback, so a driver given in
                // properties still wins.
                def.setDriver( properties.getDriver( this, DatabaseDriver.fromJdbcUrl( def.getUrl() ).getDriverClassName() ));
                def.setValidationQuery( properties.getValidationQuery( this, null ));
                LOGGER.info( "Creating DataSource for querySet {} from properties: {}", getName(), def );
                dataSourceConfiguration = def;
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    // Both levels must be true: a parent configuration with false makes this false whatever the
    // set says. Without a parent, the set's own value is returned.
    @XmlAttribute
    public boolean isEmitNullColumns() {
        if( configuration != null)
        {
            if( configuration.isEmitNullColumns() == false)
                return false;
        }
        return this.emitNullColumns;
    }
    
    public void setEmitNullColumns( boolean emitNullColumns )
    {
        this.emitNullColumns = emitNullColumns;
    }

    // An explicit value wins even when it is false. When unset, it follows the parent: a parent
    // that is true gives true, and a parent that is false or absent gives false.
    @XmlAttribute
    public Boolean isRollbackOnly() {

        if( rollbackOnly != null )
            return rollbackOnly;

        if( configuration != null && configuration.isRollbackOnly() )
            return true;

        return false;
    }

    // Tells an explicit false apart from the inherited default, which isRollbackOnly alone cannot
    // do.
    public boolean isSetRollbackOnly() {
        return rollbackOnly != null;
    }

    public void setRollbackOnly(Boolean value) {
        this.rollbackOnly = value;
    }

    // Only null triggers the property lookup, and the lookup defaults to yyyy-MM-dd. An empty
    // string from XML is returned as it is. The other format getters follow the same pattern.
    public String getDateFormat()
    {
        if( dateFormat == null )
        {
            return properties.getProperty( this, "dateFormat", String.class, "yyyy-MM-dd" );
        }
        return dateFormat;
    }

    public void setDateFormat( String dateFormat )
    {
        this.dateFormat = dateFormat;
    }

    public String getTimeStampFormat()
    {
        if( timeStampFormat == null )
        {
            return properties.getProperty( this, "timeStampFormat", String.class, "yyyy-MM-dd HH:mm:ss" );
        }
        return timeStampFormat;
    }

    public void setTimeStampFormat( String timeStampFormat )
    {
        this.timeStampFormat = timeStampFormat;
    }

    public String getTimeFormat()
    {
        if( timeFormat == null )
        {
            return properties.getProperty( this, "timeFormat", String.class, "HH:mm:ss" );
        }
        return timeFormat;
    }

    public void setTimeFormat( String timeFormat )
    {
        this.timeFormat = timeFormat;
    }

    public String getXmlDateFormat()
    {
        if( xmlDateFormat == null )
        {
            return properties.getProperty( this, "xmlDateFormat", String.class, "yyyy-MM-dd" );
        }
        return xmlDateFormat;
    }

    public void setXmlDateFormat( String xmlDateFormat )
    {
        this.xmlDateFormat = xmlDateFormat;
    }

    public String getXmlTimeStampFormat()
    {
        if( xmlTimeStampFormat == null )
        {
            // The quotes make T and Z literal characters in the pattern rather than pattern
            // letters.
            return properties.getProperty( this, "xmlTimeStampFormat", String.class, "yyyy-MM-dd'T'HH:mm:ss'Z'" );
        }
        return xmlTimeStampFormat;
    }

    public void setXmlTimeStampFormat( String xmlTimeStampFormat )
    {
        this.xmlTimeStampFormat = xmlTimeStampFormat;
    }

    public String getXmlTimeFormat()
    {
        if( xmlTimeFormat == null )
        {
            return properties.getProperty( this, "xmlTimeFormat", String.class, "HH:mm:ss" );
        }
        return xmlTimeFormat;
    }

    public void setXmlTimeFormat( String xmlTimeFormat )
    {
        this.xmlTimeFormat = xmlTimeFormat;
    }

    // While unset, the value comes from properties with true as the default.
    public boolean isEmptyStringForEmptyResultSet()
    {
        if( emptyStringForEmptyResultSet == null ) {
            return properties.isEmptyStringForEmptyResultSet( this, true );
        }
        return emptyStringForEmptyResultSet;
    }

    // Takes a primitive, so once called the field can no longer fall back to properties.
    public void setEmptyStringForEmptyResultSet( boolean emptyStringForEmptyResultSet)
    {
        this.emptyStringForEmptyResultSet = emptyStringForEmptyResultSet;
    }

    // Null gives null without touching the map. An unknown name also gives null.
    public Query getQuery( String name )
    {
        if( name == null )
            return null;

        return queries.get(name);
    }

    @XmlElement(name = "query")
    public Collection<Query> getQueries()
    {
        // Returns the map's live values view in no defined order, so later calls to addQuery show
        // up in it.
        return queries.values();
    }
    
    // A missing or empty delete key on an autodelete query is only logged, and the query is still
    // added. A duplicate name replaces the earlier query after a warning.
    public void addQuery( Query query ) throws ConfigurationException
    {
        if (query.isAutodelete()) {

            if (query.getDeleteKey() == null || query.getDeleteKey().length() == 0)
            {
                LOGGER.warn( "No delete key found for query {}: queries with autodelete=true must also define the deleteKey attribute", query.getName() );
            }
        }
        if (queries.put( query.getName(), query ) != null) {
            LOGGER.warn("Duplicate query with name {}", query.getName());
        }
    }

    public DataSourceConfiguration getDataSourceConfiguration() {
        return dataSourceConfiguration;
    }

    @XmlElement(name = "resource-ref")
    public DataSourceReference getDataSourceReference()
    {
        // Gives null when the held configuration is a definition or absent, so only one of the two
        // XML elements is written.
        if( this.dataSourceConfiguration instanceof DataSourceReference)
            return (DataSourceReference)this.dataSourceConfiguration;

        return null;
    }

    public void setDataSourceReference( DataSourceReference ref )
    {
        // Replaces any resource-def held before, because both kinds share one field.
        this.dataSourceConfiguration = ref;
    }

    @XmlElement(name = "resource-def")
    public DataSourceDefinition getDataSourceDefinition()
    {
        if( this.dataSourceConfiguration instanceof DataSourceDefinition)
            return (DataSourceDefinition)this.dataSourceConfiguration;

        return null;
    }

    public void setDataSourceDefinition( DataSourceDefinition def )
    {
        // Replaces any resource-ref held before.
        this.dataSourceConfiguration = def;
    }

    @Override
    public String toString()
    {
        // Prints the raw fields, not the values resolved from properties or the parent.
        return "QuerySet [name=" + name + ", enabled=" + enabled + ", dateFormat="
                + dateFormat + ", timeStampFormat=" + timeStampFormat + ", timeFormat=" + timeFormat + ", xmlDateFormat="
                + xmlDateFormat + ", xmlTimeStampFormat=" + xmlTimeStampFormat + ", xmlTimeFormat=" + xmlTimeFormat
                + ", emptyStringForEmptyResultSet=" + emptyStringForEmptyResultSet + ", emitNullColumns=" + emitNullColumns
                + ", dataSourceConfiguration=" + dataSourceConfiguration + ", rollbackOnly=" + rollbackOnly + "]";
    }

}
