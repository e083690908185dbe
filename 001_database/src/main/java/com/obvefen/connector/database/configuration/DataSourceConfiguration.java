/*
 * Base type for the ways a query set obtains its JDBC DataSource. It keeps a back-reference to the
 * owning QuerySet, which JAXB does not bind, and subclasses build the DataSource in
 * createDataSource.
 */
package com.obvefen.connector.database.configuration;

import javax.sql.DataSource;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.springframework.beans.factory.annotation.Autowired;

@XmlAccessorType(value=XmlAccessType.NONE)
public abstract class DataSourceConfiguration
{
    @XmlTransient
    private QuerySet querySet;

    /**
     * With this constructor no parent is set, so getQuerySet returns null until something else
     * supplies one.
     */
    public DataSourceConfiguration()
    {
    }

    @Autowired
    public DataSourceConfiguration( QuerySet parent )
    {
        this.querySet = parent;
    }

    public QuerySet getQuerySet()
    {
        return querySet;
    }

    public abstract DataSource createDataSource();
    
}
