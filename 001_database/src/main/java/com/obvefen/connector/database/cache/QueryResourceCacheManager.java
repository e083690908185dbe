/*
 * Caches rendered retrieve results as strings in Ehcache, with one cache per query named by the
 * query's id. Lookup and store build the same element key from the media type, the SQL text and
 * the resolved parameter values. Both also create the per-query cache on first use, so get and put
 * can be called in either order. Stored entries expire after the query's configured idle time, and
 * removeCache drops a query's whole cache at once.
 */
package com.obvefen.connector.database.cache;

import com.obvefen.connector.database.configuration.CacheConfiguration;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.RetrieveOperation;
import com.obvefen.connector.database.util.Utilities;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.restlet.data.MediaType;
import org.springframework.stereotype.Service;

@Service
public class QueryResourceCacheManager
{
    public final static Logger LOGGER = Logger.getLogger("com.obvefen.connector.database");

    /**
     * The process-wide singleton manager, so every instance of this service sees the same named
     * caches.
     */
    private CacheManager cacheManager = CacheManager.getInstance();

    /**
     * Returns the cached string for this exact media type, SQL and parameter values, or null on a
     * miss, including when the entry has idled out.
     */
    public String getCacheElement(Query query, RetrieveOperation op,
                                  Map<String, String> uriParams, MediaType mediaType)
    {
        String elementKey = buildCacheElementKey(query, op, uriParams, mediaType);
        String cacheName = query.getId();
        // Without this, getEhcache below would return null for a query that has not been cached
        // yet.
        addCacheIfNecessary(cacheName);

        Ehcache cache = cacheManager.getEhcache(cacheName);
        Element element = cache.get(elementKey);
        String cachedElement = null;
        if (element != null) {
            cachedElement = (String) element.getObjectValue();
        }

        return cachedElement;
    }

    public void putCacheElement(Query query, RetrieveOperation op,
                                Map<String, String> uriParams, MediaType mediaType,
                                String elementValue)
    {
        String elementKey = buildCacheElementKey(query, op, uriParams, mediaType);
        String cacheName = query.getId();
        addCacheIfNecessary(cacheName);

        Ehcache cache = cacheManager.getEhcache(cacheName);
        Element element = new Element(elementKey, elementValue);
        // No fixed lifetime; the entry expires after the configured idle time.
        element.setTimeToLive(0);
        // The idle time comes from the query's own retrieve operation, not from the op argument.
        element.setTimeToIdle(getCacheDuration(query));
        cache.put(element);
    }

    public void removeCache(Query query)
    {
        String cacheName = query.getId();
        cacheManager.removeCache(cacheName);
    }

    /**
     * The value is passed to Ehcache's setTimeToIdle, which counts seconds.
     */
    private int getCacheDuration(Query query)
    {
        CacheConfiguration cacheConfiguration = query.getRetrieveOperation().getCache();
        return cacheConfiguration.getTimeToIdle();
    }

    /**
     * addCacheIfAbsent builds the cache from the manager's default cache settings.
     */
    private void addCacheIfNecessary(String cacheName)
    {
        Ehcache cache = cacheManager.getEhcache(cacheName);
        if (cache == null) {
            cacheManager.addCacheIfAbsent(cacheName);
        }
    }

    /**
     * Example: media type application/json, SQL "SELECT * FROM t WHERE id = ?" and one parameter
     * that resolves to 5 give "application/json : SELECT * FROM t WHERE id = ? : [5]".
     */
    private String buildCacheElementKey(Query query, RetrieveOperation op,
                                        Map<String, String> uriParams, MediaType mediaType)
    {
        // Values are listed in the operation's parameter order, so two requests share an entry
        // only when every position resolves to the same value.
        String values = Arrays.toString(
            op.getParameters().stream()
                .map(s -> Utilities.getParam(null, uriParams, s, query.isEmitNullColumns())).toArray());

        String elementKey = mediaType.toString() + " : " + op.getSql() + " : " + values;
        LOGGER.info("Created element key: " + elementKey);
        return elementKey;
    }
}
