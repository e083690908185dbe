/*
 * Handles a GET that clears the cache of a single configured query. The constructor decodes the
 * querySetName and queryName route attributes, and getRepresentation looks the query up in the
 * current configuration and hands it to the cache manager for removal. Every outcome, success or
 * failure, is returned only as a plain-text body: no response status is set and no transaction is
 * opened.
 */
package com.obvefen.connector.database;

import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QuerySet;
import com.obvefen.connector.database.util.Utilities;

import org.apache.commons.httpclient.URIException;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class CacheRefreshResource extends AbstractResource {

    String queryName;
    String querySetName;

    public CacheRefreshResource(Context context, Request request, Response response) throws URIException {
        super(context, request, response);

        this.querySetName = Utilities.decodeURIParameter((String) request.getAttributes().get("querySetName"));
        this.queryName = Utilities.decodeURIParameter((String) request.getAttributes().get("queryName"));

        getVariants().add(new Variant(MediaType.TEXT_PLAIN));
    }

    @Override
    public Representation getRepresentation(Variant variant) {
        return new StringRepresentation(handleCacheRefresh(), MediaType.TEXT_PLAIN);
    }

    /**
     * Lookup stops at the first missing piece (configuration, queryset, query) and returns a
     * message naming it. Enabled flags are not checked here, so disabled querysets and queries can
     * still have their cache cleared.
     */
    private String handleCacheRefresh() {

        if (getConfiguration() == null) {
            return "Could not refresh cache: the Database Connector has no configuration";
        }
        QuerySet queryset = getConfiguration().getQuerySet(querySetName);
        if (queryset == null) {
            return "Could not refresh cache: querySet " + querySetName + " doesn't exist";
        }

        Query query = queryset.getQuery(queryName);
        if (query == null) {
            return "Could not refresh cache: query " + queryName + " doesn't exist";
        }

        cacheManager.removeCache(query);

        return "Cache refresh done: " + query.getId();

    }
}
