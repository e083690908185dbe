/*
 * Immutable description of one database column: its table, name, SQL type code and precision, plus
 * three flags that together decide whether a value must be supplied for it.
 */
package com.obvefen.connector.database.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class ColumnMetaData
{
    private String tableName;
    private String columnName;
    private boolean hasDefaultValue;
    private boolean nullable;
    private int sqlType;
    private int precision;
    private boolean autoIncrement;

    /**
     * All fields are set here and have no setters, so an instance never changes after
     * construction.
     */
    public ColumnMetaData(String tableName, String columnName,
                          int sqlType,
                          /* sql datatype precision */
                          int precision,
                          boolean nullable,
                          boolean hasDefaultValue,
                          boolean autoIncrement)
    {

        this.tableName = tableName;
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.precision = precision;
        this.nullable = nullable;
        this.hasDefaultValue = hasDefaultValue;
        this.autoIncrement = autoIncrement;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    /**
     * A column is optional when any one of three holds: it has a default, accepts null, or
     * auto-increments. Example: a NOT NULL column with no default that auto-increments is still
     * optional. Only when all three flags are false must a value be provided.
     */
    public boolean isOptional()
    {
        return hasDefaultValue() || isNullable() || isAutoIncrement();
    }

    public boolean hasDefaultValue()
    {
        return hasDefaultValue;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    public int getSqlType()
    {
        return sqlType;
    }

    /**
     * Returned exactly as passed to the constructor; this class does not check or interpret it.
     */
    public int getPrecision()
    {
        return precision;
    }

    @Override
    public String toString()
    {
        return "ColumnMetaData [tableName=" + tableName
            + ", columnName=" + columnName
            + ", hasDefaultValue=" + hasDefaultValue
            + ", nullable=" + nullable
            + ", sqlType=" + sqlType
            + ", precision=" + precision + "]";
    }
}
