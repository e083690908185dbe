/*
 * Common base for a query's create, retrieve, update and delete steps. Each step holds at most one
 * Statement bound from XML, plus a back-reference to its Query that JAXB does not bind. The SQL
 * and parameter accessors return null or empty results when no statement is set.
 */
package com.obvefen.connector.database.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement( name = "operation" )
@XmlAccessorType( value = XmlAccessType.NONE )
public abstract class Operation
{
    @XmlElement( name = "statement" )
    private Statement statement;
    
    @XmlTransient
    private Query query;
    
    protected Operation()
    {
    }

    protected Operation( Query parent )
    {
        query = parent;
    }

    /**
     * Builds a path from the parent ids, for example sales/orders/Retrieve when the query set is
     * sales and the query is orders. Without a query it gives ./Retrieve.
     */
    public String getId()
    {
        if( query != null )
            return query.getId() +  "/" + getName();

        return "./" + getName();
    }

    protected Query getQuery()
    {
        return query;
    }

    public abstract String getName();

    /**
     * Each call replaces any earlier statement with a new Statement parsed from the template.
     */
    public void setStatement( String template )
    {
        statement = new Statement( template );
    }
    
    public boolean hasStatement() {
        return statement != null;
    }

    public Statement getStatement()
    {
        return statement;
    }
    
    public String getSql() {
        
        if ( statement != null ) {
            
            return statement.getSql();
        }
        return null;
    }
    
    public List<SqlParameter> getParameters() {
        
        if ( statement != null ) {
            
            return statement.getParameters();
        }
        // Gives the immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }
    
    /**
     * Gives a new list in parameter order and keeps duplicate names. Query.getParameterNames
     * merges these lists into a set.
     */
    public Iterable<String> getParameterNames()
    {
        List<String> names = new ArrayList<>();

        for( SqlParameter p : getParameters() )
        {
            names.add( p.getName() );
        }

        return names;
    }
    
}
