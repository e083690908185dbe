/*
 * Reads connector settings from the Spring Environment under the dbconnector prefix. Lookups fall
 * back from the most specific key to more general ones, and finally to a default supplied by the
 * caller. For a query set, dbconnector.queryset@<name>.<key> is tried first, then
 * dbconnector.queryset.<key>. For a query, a key naming both the query set and the query is tried
 * first, then the query set's general query key. Typed wrappers fix the key names for flags and
 * data source fields.
 */
package com.obvefen.connector.database.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@org.springframework.boot.context.properties.ConfigurationProperties(prefix = "dbconnector")
public class ConfigurationProperties
{
    @Autowired
    private Environment env;

    public Boolean isEmitNullColumns(boolean defaultValue)
    {
        return getProperty("emitNullColumns", Boolean.class, defaultValue);
    }

    public Boolean isEnabled(boolean defaultValue)
    {
        return getProperty("enabled", Boolean.class, defaultValue);
    }

    public Boolean isEnabled(QuerySet qs, boolean defaultValue)
    {
        return getProperty(qs, "enabled", Boolean.class, defaultValue);
    }

    public Boolean isEmitNullColumns(QuerySet qs, boolean defaultValue)
    {
        return getProperty(qs, "emitNullColumns", Boolean.class, defaultValue);
    }

    /**
     * Unboxed to a primitive boolean; the boolean default keeps the result from ever being null.
     */
    public boolean isEmptyStringForEmptyResultSet(QuerySet qs, boolean defaultValue)
    {
        return getProperty(qs, "emptyStringForEmptyResultSet", Boolean.class, defaultValue);
    }

    /**
     * True only when a non-empty name is found; passing null as the default makes absence count as
     * false.
     */
    public boolean hasJndiName(QuerySet qs)
    {
        return !StringUtils.isEmpty(getJndiName(qs, null));
    }

    public String getJndiName(QuerySet qs, String defaultValue)
    {
        return getProperty(qs, "resource-ref.name", String.class, defaultValue);
    }

    public boolean hasUrl(QuerySet qs)
    {
        return !StringUtils.isEmpty(getUrl(qs, null));
    }

    public String getUrl(QuerySet qs, String defaultValue)
    {
        return getProperty(qs, "resource-def.url", String.class, defaultValue);
    }

    public String getUser(QuerySet qs, String defaultValue)
    {
        return getProperty(qs, "resource-def.user", String.class, defaultValue);
    }

    public String getPassword(QuerySet qs, String defaultValue)
    {
        return getProperty(qs, "resource-def.password", String.class, defaultValue);
    }

    public String getDriver(QuerySet qs, String defaultValue)
    {
        return getProperty(qs, "resource-def.driver", String.class, defaultValue);
    }

    public String getValidationQuery(QuerySet qs, String defaultValue)
    {
        return getProperty(qs, "resource-def.validationQuery", String.class, defaultValue);
    }

    public <T> T getProperty(String property, Class<T> clazz, T defaultValue)
    {
        // Example: "enabled" reads dbconnector.enabled and returns the default when that property
        // is absent.
        return env.getProperty(String.format("dbconnector.%s", property), clazz, defaultValue);
    }

    public <T> T getProperty(QuerySet qs, String name, Class<T> clazz, T defaultValue)
    {
        T value = env.getProperty(String.format("dbconnector.queryset@%s.%s", qs.getName(), name), clazz, null);
        // StringUtils.isEmpty treats both null and "" as empty, so an empty set-specific value
        // falls through to the general key instead of overriding it.
        if (StringUtils.isEmpty(value)) {
            value = env.getProperty(String.format("dbconnector.queryset.%s", name), clazz, null);
        }

        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public <T> T getProperty(QuerySet qs, Query q, String property, Class<T> clazz, T defaultValue)
    {
        T value = env.getProperty(String.format("dbconnector.queryset@%s.query@%s.%s", qs.getName(), q.getName(), property), clazz, null);
        if (StringUtils.isEmpty(value)) {
            value = env.getProperty(String.format("dbconnector.queryset@%s.query.%s", qs.getName(), property), clazz, null);
        }

        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }
}
