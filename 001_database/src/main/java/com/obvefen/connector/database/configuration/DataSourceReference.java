/*
 * A configuration element, bound by JAXB to annotated fields only, that names a container-provided
 * DataSource, which createDataSource resolves through a new JNDI InitialContext under the
 * component environment prefix. Of the four bound values, only the name takes part in the lookup;
 * type and auth appear only in toString.
 */
package com.obvefen.connector.database.configuration;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queryset DataSource looked up by JNDI name (java:comp/env/&lt;name&gt;), as given by a resource-ref element.
 */
@XmlAccessorType( XmlAccessType.NONE )
public class DataSourceReference extends DataSourceConfiguration
{
    private static final Logger LOGGER = LoggerFactory.getLogger( DataSourceReference.class );

    /**
     * With access type NONE, JAXB binds only annotated fields like these and does not go through
     * the setters below.
     */
    @XmlElement
    private String description;

    @XmlElement( name = "res-ref-name" )
    private String name;

    @XmlElement( name = "res-type" )
    private String type;

    @XmlElement( name = "res-auth" )
    private String auth;

    public DataSourceReference()
    {
    }

    public DataSourceReference( QuerySet parent )
    {
        super( parent );
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public void setAuth( String auth )
    {
        this.auth = auth;
    }

    @Override
    public DataSource createDataSource()
    {
        try
        {
            // A name of "jdbc/main" is looked up as "java:comp/env/jdbc/main"; a null name becomes
            // "java:comp/env/null" through string concatenation.
            return (DataSource) new InitialContext().lookup( "java:comp/env/" + name );
        }
        catch( NamingException e )
        {
            // A failed lookup is logged and null is returned rather than thrown, so callers must
            // check the result for null.
            LOGGER.error( "Could not look up DataSource java:comp/env/{}: {}", name, e.getMessage() );
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "DataSourceReference [name=" + name + ", type=" + type + ", auth=" + auth + "]";
    }
}
