/*
 * Restlet application for the database connector. createRoot routes each URL template through a
 * fresh HttpMethodFilter to a BeanFinder, which builds the matching resource and autowires it from
 * the Spring context stored by setApplicationContext. That context must be set before the first
 * request is handled, or createResource has no bean factory to use. Around each dispatch,
 * BeanFinder also puts the query set and query names taken from the URL into the logging MDC.
 */
package com.obvefen.connector.database;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Finder;
import org.restlet.Restlet;
import org.restlet.Router;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StringUtils;

/**
 * The Database Connector Servlet implementation.
 *
 * path /{querySetName}/{queryName} : db execution and response
 *      /{querySetName}/schema : querySet XML schema
 *      /{querySetName}/{queryName}/schema : query XML schema
 */
public class DatabaseConnectorServlet extends Application implements ApplicationContextAware {

    public static final String SCHEMA_PATH = "schema";

    private ApplicationContext appContext;

    public DatabaseConnectorServlet(){}

    /**
     * Required by restlet framework.
     */
    public DatabaseConnectorServlet(Context context){
        // Names DatabaseConverter as the server converter, so that a request reports an entity
        // only when its method is not GET, HEAD or DELETE.
        super(context);
        // define the custom converter class
        context.getParameters().add("converter", "com.obvefen.connector.database.DatabaseConverter");
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.appContext = applicationContext;
    }

	public Restlet createRoot() {
		Router router = new Router(getContext());

        // obvefen form parse data uri response
        HttpMethodFilter filter = new HttpMethodFilter(getContext());
        // This literal schema template is attached before the generic two-segment template, which
        // would also fit a path such as /orders/schema.
        filter.setNext(finder(QuerySchemaResource.class));
        router.attach("/{querySetName}/" + SCHEMA_PATH, filter);

        // obvefen form db/submit query uri response
        filter = new HttpMethodFilter(getContext());
        filter.setNext(finder(QueryResource.class));
        router.attach("/{querySetName}/{queryName}", filter);

        // obvefen form query xsd schema uri response
        filter = new HttpMethodFilter(getContext());
        filter.setNext(finder(QuerySchemaResource.class));
        router.attach("/{querySetName}/{queryName}/" + SCHEMA_PATH, filter);

        filter = new HttpMethodFilter(getContext());
        filter.setNext(finder(CacheRefreshResource.class));
        router.attach("/{querySetName}/{queryName}/cacheRefresh", filter);

        filter = new HttpMethodFilter(getContext());
        filter.setNext(finder(DBConnectorTestResource.class));
        router.attach("/test", filter);

        filter = new HttpMethodFilter(getContext());
        filter.setNext(finder(DBConnectorStatusResource.class));
        router.attach("/status", filter);

        filter = new HttpMethodFilter(getContext());
        filter.setNext(finder(ErrorResource.class));
        // Any path that matches none of the templates above goes to ErrorResource, which still
        // passes through the _method filter first.
        router.attachDefault(filter);

        return router;
    }

    /**
     * Each call returns a new finder, so no route shares a finder with another.
     */
    protected BeanFinder finder(Class<? extends Resource> targetClass){
        return new BeanFinder(getContext(), targetClass);
    }
    
    class BeanFinder extends Finder {
        public BeanFinder(Context context, Class<? extends Resource> targetClass) {
            super(context, targetClass);
        }

        @Override
        public Resource createResource(Request request, Response response) {
            // The resource comes from the normal Finder construction first, so its constructor
            // runs before any @Autowired fields are filled.
            Resource resource = super.createResource(request, response);
            DatabaseConnectorServlet.this.appContext.getAutowireCapableBeanFactory().autowireBean(resource);
            return resource;
        }

        @Override
        public void handle(Request request, Response response) {
    		/*
    		 * Attach diagnostic context for logging.
    		 */
    		Object querySetName = request.getAttributes().get("querySetName");
    		// StringUtils.isEmpty treats both null and "" as empty, so an MDC key is set only for
    		// a template variable that is present and non-empty in this request.
    		if (!StringUtils.isEmpty(querySetName)) {
    			MDC.put("querySet.name", querySetName.toString());
    		}

    		Object queryName = request.getAttributes().get("queryName");
    		if (!StringUtils.isEmpty(queryName)) {
    			MDC.put("query.name", queryName.toString());
    		}

    		// dispatch
    		try {
    			super.handle(request, response);
    		}
    		finally {
        		// The same checks as above decide removal, so only the keys this call put are
        		// cleared, even if the dispatch throws.
        		if (!StringUtils.isEmpty(queryName)) {
        			MDC.remove("query.name");
        		}

        		if (!StringUtils.isEmpty(querySetName)) {
        			MDC.remove("querySet.name");
        		}
    		}
        }
    }
}
