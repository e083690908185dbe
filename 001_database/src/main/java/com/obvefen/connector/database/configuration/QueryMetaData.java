/*
 * Column descriptions for one query's result, kept in their original order and found by position
 * or by exact name.
 */
package com.obvefen.connector.database.configuration;

import java.util.Collection;
import java.util.List;

public class QueryMetaData
{
    private Query query;

    private List<ColumnMetaData> columns;

    public QueryMetaData( Query query, List<ColumnMetaData> columns )
    {
        this.query = query;
        this.columns = columns;
    }

    /**
     * Position is zero-based, and List.get throws for an index outside the list.
     */
    public ColumnMetaData getColumn( int i )
    {
        return columns.get( i );
    }

    public Collection<ColumnMetaData> getColumns()
    {
        return columns;
    }

    /**
     * Linear scan with a case-sensitive exact match that returns the first hit. A null name or an
     * unknown name gives null.
     */
    public ColumnMetaData getColumn( String name )
    {
        if( name != null )
        {
            for( ColumnMetaData col : columns )
            {
                if( name.equals( col.getColumnName() ) )
                    return col;
            }
        }

        return null;
    }

    @Override
    public String toString()
    {
        // Needs a non-null query, because its id is read here.
        return "QueryMetaData [query=" + query.getId() + ", columns=" + columns + "]";
    }
    
    
}
