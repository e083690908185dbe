/*
 * Describes a JDBC connection by driver, URL, user, password and validation query, read from XML
 * or filled in by QuerySet.init, and turns it into a DataSource through Spring Boot's
 * DataSourceBuilder. The getters fill gaps before building: a missing driver or validation query
 * is inferred from the URL, and a null user or password becomes an empty string. When the built
 * DataSource is Tomcat's JDBC pool, it is also set to validate connections on borrow.
 * createDataSource needs a parent QuerySet, because its log line reads that set's name.
 */
package com.obvefen.connector.database.configuration;

import com.obvefen.connector.database.configuration.xml.XmlSecretAdapter;

import javax.sql.DataSource;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@XmlAccessorType(value=XmlAccessType.NONE)
@Scope (value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class DataSourceDefinition extends DataSourceConfiguration
{
    private static final Logger LOGGER = LoggerFactory.getLogger( DataSourceDefinition.class );

    @XmlElement
    private String driver;

    @XmlElement
    private String url;

    @XmlElement
    private String user;

    @XmlElement
    @XmlJavaTypeAdapter(XmlSecretAdapter.class)
    private String password;
    
    @XmlElement
    private String validationQuery;

   public DataSourceDefinition()
   {
   }

    @Autowired
    public DataSourceDefinition( QuerySet parent )
    {
        super( parent );
    }

    // A configured driver wins. Null or empty falls back to the driver class that Spring Boot's
    // DatabaseDriver infers from the URL, so a jdbc:postgresql URL yields the PostgreSQL driver
    // class.
    public String getDriver()
    {
        if( StringUtils.isEmpty( driver ))
            return DatabaseDriver.fromJdbcUrl( this.url ).getDriverClassName();
        return driver;
    }

    public void setDriver( String driver )
    {
        this.driver = driver;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    // Null becomes an empty string, so the builder is given a string rather than null. An empty
    // value stays empty.
    public String getUser()
    {
        if( this.user == null )
            return "";
        return user;
    }

    public void setUser( String user )
    {
        this.user = user;
    }

    public String getPassword()
    {
        if( this.password == null )
            return "";
        return password;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    // Inference only happens when the URL is non-empty. If both the query and the URL are empty,
    // the raw field is returned as it is, which is null or an empty string.
    public String getValidationQuery()
    {
        if (StringUtils.isEmpty( validationQuery ) && !StringUtils.isEmpty( url)) {

            return DatabaseDriver.fromJdbcUrl( getUrl() ).getValidationQuery();
        }
        return validationQuery;
    }

    public void setValidationQuery( String validationQuery )
    {
        this.validationQuery = validationQuery;
    }

    // The password itself is never printed: a non-empty password shows as <set> and an empty one
    // shows as null.
    @Override
    public String toString()
    {
        return "DataSourceDefinition [url=" + url + ", user=" + user + ", password="
                + ( StringUtils.isEmpty( password ) ? null : "<set>" ) + ", driver=" + driver + ", validationQuery=" + validationQuery + "]";
    }

    @Override
    public DataSource createDataSource()
    {
        // getQuerySet() must be non-null here, because its name is read for this log line.
        LOGGER.info( "Creating DataSource for querySet {} from resource-def: url={}", getQuerySet().getName(), getUrl());
        DataSource ds = DataSourceBuilder.create()
                .driverClassName( getDriver() )
                .url( getUrl() )
                .username( getUser() )
                .password( getPassword() )
                .build();

        // Tomcat specific configuration
        if( ds instanceof org.apache.tomcat.jdbc.pool.DataSource )
        {
            // These settings apply only when Spring Boot picked the Tomcat JDBC pool. Any other
            // pool type is returned with its own defaults.
            org.apache.tomcat.jdbc.pool.DataSource tomcatDs = ( org.apache.tomcat.jdbc.pool.DataSource ) ds;

            tomcatDs.setValidationQuery( getValidationQuery() );
            tomcatDs.setLogValidationErrors( true );
            // Test-on-borrow makes the pool run the validation query before it hands out a
            // connection.
            tomcatDs.setTestOnBorrow( true );
            tomcatDs.setLogAbandoned( true );
        }

        return ds;
    }

}
