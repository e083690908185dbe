/*
 * Retrieve step of a query. On top of the shared statement handling it may carry a cache
 * configuration bound from a cache XML element, and its fixed name Retrieve becomes the last part
 * of the operation id.
 */
package com.obvefen.connector.database.configuration;

import javax.xml.bind.annotation.XmlElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@org.springframework.boot.context.properties.ConfigurationProperties (prefix="dbconnector")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public final class RetrieveOperation extends Operation
{

    // Null when the XML has no cache element.
    @XmlElement(name = "cache")
    private CacheConfiguration cache;

    public RetrieveOperation()
    {

    }

    @Autowired
    protected RetrieveOperation( Query parent )
    {
        super( parent );
    }

    @Override
    public final String getName()
    {
        return "Retrieve";
    }

    public CacheConfiguration getCache()
    {
        return cache;
    }

    // True exactly when a cache configuration is present, whatever it contains.
    public boolean isCachingConfigured() {
        return this.cache != null;
    }

    // Passing null switches caching off as far as isCachingConfigured is concerned.
    public void setCache( CacheConfiguration cache )
    {
        this.cache = cache;
    }

    @Override
    public String toString()
    {
        return "RetrieveOperation [statement=" + getStatement()+ ",cache=" + cache + "]";
    }

}
