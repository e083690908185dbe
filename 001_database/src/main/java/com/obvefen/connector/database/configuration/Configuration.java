/*
 * Root of the connector configuration, bound from the dbconnector XML element. It holds the list
 * of query sets plus global flags for emitting null columns and rollback-only. As a
 * prototype-scoped Spring component, each lookup yields a fresh instance whose two flags take
 * their defaults from properties. The digester sets the modified time and SHA-1 digest after
 * parsing. forEach makes each query set the current one while an action runs on it.
 */
package com.obvefen.connector.database.configuration;

import com.obvefen.connector.database.configuration.xml.XmlInstantAdapter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@XmlRootElement(name = "dbconnector")
@XmlAccessorType(XmlAccessType.NONE)
@Scope(value = "prototype")
@Component
public class Configuration
{
    /**
     * Defaults to false when the property is absent.
     */
    @XmlAttribute
    @Value("${dbconnector.emitNullColumns:false}")
    private boolean emitNullColumns;

    /**
     * A nullable Boolean, so the empty default leaves it null and "not configured" stays distinct
     * from an explicit false.
     */
    @Value("${dbconnector.rollbackOnly:}")
    private Boolean rollbackOnly;

    /**
     * Milliseconds since the epoch, as getModifiedInstant treats it.
     */
    @XmlAttribute
    private long modified;

    @XmlAttribute
    private String version;

    @XmlAttribute
    private String digest;

    @XmlElement(name = "queryset")
    private final List<QuerySet> querysets = new ArrayList<>();

    public void setDigest(String digest)
    {
        this.digest = digest;
    }

    public String getDigest()
    {
        return digest;
    }

    public void setModified(long modified)
    {
        this.modified = modified;
    }

    public long getModified()
    {
        return modified;
    }

    /**
     * Written to XML as an attribute through the adapter, derived on each call from the
     * millisecond value.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(XmlInstantAdapter.class)
    public Instant getModifiedInstant()
    {
        return Instant.ofEpochMilli(modified);
    }

    /**
     * @return the emitNullColumns
     */
    public boolean isEmitNullColumns()
    {
        return emitNullColumns;
    }

    /**
     * @param emitNullColumns the emitNullColumns to set
     */
    public void setEmitNullColumns(boolean emitNullColumns)
    {
        this.emitNullColumns = emitNullColumns;
    }

    /**
     * @return the rollbackOnly
     */
    @XmlAttribute
    public boolean isRollbackOnly()
    {
        if (rollbackOnly != null) {
            return rollbackOnly;
        }
        return false;
    }

    public boolean isSetRollbackOnly()
    {
        return rollbackOnly != null;
    }

    /**
     * @param value the rollbackOnly to set
     */
    public void setRollbackOnly(Boolean value)
    {
        rollbackOnly = value;
    }

    public void addQuerySet(QuerySet queryset)
    {
        querysets.add(queryset);
    }

    /**
     * Linear search returning the first set with that name, or null if none matches; when names
     * repeat, the one added earlier wins.
     */
    public QuerySet getQuerySet(String name)
    {
        return querysets.stream().filter(qs -> qs.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * @return the querysets
     */
    public Collection<QuerySet> getQuerySets()
    {
        // Returns the live list itself, so changes made through it change this configuration.
        return querysets;
    }

    /**
     * Sets each query set as current before the action and clears it in finally, so an exception
     * does not leave it current. Such an exception propagates and skips the remaining sets.
     */
    public void forEach(Consumer<QuerySet> action)
    {
        querysets.forEach(qs ->
        {
            QuerySet.setCurrent(qs);
            try {
                action.accept(qs);
            } finally {
                QuerySet.unsetCurrent();
            }
        });
    }

    public boolean hasQuerySets()
    {
        return !querysets.isEmpty();
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        return "Configuration [modified=" + modified
            + ", version=" + version
            + ", digest=" + digest
            + ", emitNullColumns=" + emitNullColumns
            + ", querysets=" + querysets
            + "]";
    }
}
