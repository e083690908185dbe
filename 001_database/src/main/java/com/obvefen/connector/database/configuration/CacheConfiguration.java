/*
 * Holds the idle timeout for a retrieve operation's result cache and a back-reference to that
 * operation. The value is set from configuration text and read when cache entries are stored.
 */
package com.obvefen.connector.database.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.springframework.beans.factory.annotation.Autowired;

@XmlAccessorType(XmlAccessType.NONE)
public class CacheConfiguration
{
    @XmlAttribute
    private int timeToIdle;

    /**
     * Excluded from XML binding, so the parent link never appears in marshalled output.
     */
    @XmlTransient
    private RetrieveOperation operation;

    public CacheConfiguration()
    {
    }

    @Autowired
    public CacheConfiguration(RetrieveOperation parent)
    {
        this.operation = parent;
    }

    protected RetrieveOperation getOperation()
    {
        return operation;
    }

    /**
     * Trimming tolerates whitespace around the XML text; non-numeric input throws
     * NumberFormatException.
     */
    public void setTimeToIdle(String timeToIdleStr)
    {
        timeToIdle = Integer.valueOf(timeToIdleStr.trim());
    }

    public int getTimeToIdle()
    {
        return timeToIdle;
    }

    @Override
    public String toString()
    {
        return "CacheConfiguration [timeToIdle=" + timeToIdle + "]";
    }
}
