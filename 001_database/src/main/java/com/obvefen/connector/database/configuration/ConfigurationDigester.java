/*
 * Parses the connector XML into a Configuration tree with Commons Digester, then records the
 * resource's last-modified time and a SHA-1 of the bytes read. parseConfiguration registers rules
 * per element path. Object-create rules build each node from its parent on the stack.
 * Set-properties and call-method rules copy attributes and element text after resolving
 * placeholders through the PropertyResolver. Set-next rules attach each finished child to its
 * parent. Every created object is autowired from the application context, and a QuerySet is
 * current while its children are parsed and is initialized when its element closes.
 */
package com.obvefen.connector.database.configuration;

import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.SetPropertiesRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.io.Resource;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

public class ConfigurationDigester extends Digester
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationDigester.class);

    /**
     * Resolves ${...} placeholders in attribute values and element bodies before they reach the
     * beans.
     */
    PropertyResolver propertyResolver;
    /**
     * Its bean factory autowires every object the create rules build.
     */
    ApplicationContext appContext;

    public ConfigurationDigester(PropertyResolver resolver, ApplicationContext appContext)
    {
        this.propertyResolver = resolver;
        this.appContext = appContext;
    }

    /**
     * The rules must be registered before parse runs, which is why they are all added here ahead
     * of reading the stream.
     */
    public Configuration parseConfiguration(Resource configResource) throws IOException, SAXException, NoSuchAlgorithmException
    {
        // No DTD or schema validation, so the parser does not check the document's structure.
        setValidating(false);

        // No creator is given, so the root is built through its no-argument constructor and has no
        // parent.
        addObjectCreate2("dbconnector", Configuration.class);
        addSetProperties("dbconnector", true);
        // The creator receives the object on top of the stack, the enclosing Configuration, as its
        // parent.
        addObjectCreate2("dbconnector/queryset",
                         QuerySet.class,
                         new Creator<QuerySet,Configuration>() {
                             @Override public QuerySet create(Configuration parent) {
                                 return new QuerySet(parent);
                             }
                         });
        addSetProperties("dbconnector/queryset", true);
        // A resource reference is built with its enclosing QuerySet as parent; its child element
        // bodies are then passed to its setters.
        addObjectCreate2("dbconnector/queryset/resource-ref",
                         DataSourceReference.class,
                         new Creator<DataSourceReference,QuerySet>() {
                             @Override public DataSourceReference create(QuerySet parent) {
                                 return new DataSourceReference(parent);
                             }
                         });
        // With zero parameters, CallMethodRule passes the element's body text as the single String
        // argument.
        addCallMethod("dbconnector/queryset/resource-ref/description", "setDescription", 0, true);
        addCallMethod("dbconnector/queryset/resource-ref/res-ref-name", "setName", 0, true);
        addCallMethod("dbconnector/queryset/resource-ref/res-type", "setType", 0, true);
        addCallMethod("dbconnector/queryset/resource-ref/res-auth", "setAuth", 0, true);
        // Attaches the finished reference to the QuerySet when the element ends; the last argument
        // names the parameter type of setDataSourceReference.
        addSetNext("dbconnector/queryset/resource-ref",
                   "setDataSourceReference",
                   "com.obvefen.connector.database.configuration.DataSourceReference");
        // A resource definition (URL, driver, user, password, validation query) is built the same
        // way, with the QuerySet as parent.
        addObjectCreate2("dbconnector/queryset/resource-def",
                         DataSourceDefinition.class,
                         new Creator<DataSourceDefinition,QuerySet>() {
                             @Override public DataSourceDefinition create(QuerySet parent) {
                                 return new DataSourceDefinition(parent);
                             }
                         });
        addCallMethod("dbconnector/queryset/resource-def/url", "setUrl", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/driver", "setDriver", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/user", "setUser", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/password", "setPassword", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/validationQuery", "setValidationQuery", 0, true);
        addSetNext("dbconnector/queryset/resource-def",
                   "setDataSourceDefinition",
                   "com.obvefen.connector.database.configuration.DataSourceDefinition");

        addObjectCreate2("dbconnector/queryset/query",
                         Query.class,
                         new Creator<Query, QuerySet>() {
                             @Override public Query create(QuerySet parent) {
                                 return new Query(parent);
                             }
                         });
        addSetProperties("dbconnector/queryset/query", true);
        // Each operation element gets its Query as parent; the statement comes from the statement
        // child's body text.
        addObjectCreate2("dbconnector/queryset/query/create",
                         CreateOperation.class,
                         new Creator<CreateOperation, Query>() {
                             @Override public CreateOperation create(Query parent) {
                                 return new CreateOperation(parent);
                             }
                         });
        addSetProperties("dbconnector/queryset/query/create", true);
        addCallMethod("dbconnector/queryset/query/create/statement", "setStatement", 0, true);
        addSetNext("dbconnector/queryset/query/create",
                   "setCreateOperation",
                   "com.obvefen.connector.database.configuration.CreateOperation");
        addObjectCreate2("dbconnector/queryset/query/retrieve",
                         RetrieveOperation.class,
                         new Creator<RetrieveOperation, Query>() {
                             @Override public RetrieveOperation create(Query parent) {
                                 return new RetrieveOperation(parent);
                             }
                         });
        addSetProperties("dbconnector/queryset/query/retrieve", true);
        addCallMethod("dbconnector/queryset/query/retrieve/statement", "setStatement", 0, true);
        // The cache element sits inside retrieve, so its parent is the RetrieveOperation on top of
        // the stack.
        addObjectCreate2("dbconnector/queryset/query/retrieve/cache",
                         CacheConfiguration.class,
                         new Creator<CacheConfiguration, RetrieveOperation>() {
                             @Override public CacheConfiguration create(RetrieveOperation parent) {
                                 return new CacheConfiguration(parent);
                             }
                         });
        addSetProperties("dbconnector/queryset/query/retrieve/cache", true);
        // The idle time can come from an attribute through the set-properties rule above or from a
        // timeToIdle child element's body.
        addCallMethod("dbconnector/queryset/query/retrieve/cache/timeToIdle", "setTimeToIdle", 0, true);
        // The cache is attached to its retrieve operation before the retrieve operation itself is
        // attached to the query.
        addSetNext("dbconnector/queryset/query/retrieve/cache",
                   "setCache",
                   "com.obvefen.connector.database.configuration.CacheConfiguration");
        addSetNext("dbconnector/queryset/query/retrieve",
                   "setRetrieveOperation",
                   "com.obvefen.connector.database.configuration.RetrieveOperation");
        addObjectCreate2("dbconnector/queryset/query/update",
                         UpdateOperation.class,
                         new Creator<UpdateOperation, Query>() {
                             @Override public UpdateOperation create(Query parent) {
                                 return new UpdateOperation(parent);
                             }
                         });
        addSetProperties("dbconnector/queryset/query/update", true);
        addCallMethod("dbconnector/queryset/query/update/statement", "setStatement", 0, true);
        addSetNext("dbconnector/queryset/query/update",
                   "setUpdateOperation",
                   "com.obvefen.connector.database.configuration.UpdateOperation");
        addObjectCreate2("dbconnector/queryset/query/delete",
                         DeleteOperation.class,
                         new Creator<DeleteOperation, Query>() {
                             @Override public DeleteOperation create(Query parent) {
                                 return new DeleteOperation(parent);
                             }
                         });
        addSetProperties("dbconnector/queryset/query/delete", true);
        addCallMethod("dbconnector/queryset/query/delete/statement", "setStatement", 0, true);
        addSetNext("dbconnector/queryset/query/delete",
                   "setDeleteOperation",
                   "com.obvefen.connector.database.configuration.DeleteOperation");

        // Each query is added to its QuerySet when its element ends, after its nested operations
        // have been attached.
        addSetNext("dbconnector/queryset/query",
                   "addQuery",
                   "com.obvefen.connector.database.configuration.Query");

        // Query sets join the Configuration last, after their own end handling has initialized
        // them.
        addSetNext("dbconnector/queryset",
                   "addQuerySet",
                   "com.obvefen.connector.database.configuration.QuerySet");

        // The digest covers exactly the bytes the parser reads through this stream, so it is final
        // only after parse has consumed it.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        DigestInputStream is = new DigestInputStream(configResource.getInputStream(), digest);
        try {
            Configuration config = (Configuration) parse(is);
            // Resource.lastModified can throw IOException, and that escapes this method.
            config.setModified(configResource.lastModified());
            // Hex.encodeHex gives lowercase characters, 40 of them for SHA-1's 20 bytes.
            config.setDigest(String.valueOf(Hex.encodeHex(digest.digest())));
            LOGGER.info("Configuration parsed successfully: [{}] {}",
                        configResource,
                        "SHA-1=" + config.getDigest() + ", modified=" + new Date(config.getModified()));
            return config;
        } finally {
            // Closing in finally releases the resource stream even when parsing throws.
            is.close();
        }
    }

    /**
     * When resolution is on, every attribute lookup resolves placeholders before SetPropertiesRule
     * copies the value onto the bean. Example: name="${db.name}" with db.name=orders sets the name
     * to "orders". Spring's resolvePlaceholders leaves unresolvable placeholders unchanged.
     */
    public void addSetProperties(String pattern, boolean resolvePlaceholders)
    {
        if (resolvePlaceholders) {
            addRule(pattern,
                    new SetPropertiesRule()
                    {
                        @Override
                        public void begin(final Attributes attributes) throws Exception
                        {
                            // A copy of the attributes whose three getValue overloads all resolve,
                            // so the lookup form the rule uses does not matter.
                            super.begin(new AttributesImpl(attributes)
                            {
                                @Override
                                public String getValue(int index)
                                {
                                    String value = super.getValue(index);
                                    if (value != null) {
                                        value = propertyResolver.resolvePlaceholders(value);
                                    }
                                    return value;
                                }

                                @Override
                                public String getValue(String qName)
                                {
                                    String value = super.getValue(qName);
                                    if (value != null) {
                                        value = propertyResolver.resolvePlaceholders(value);
                                    }
                                    return value;
                                }

                                @Override
                                public String getValue(String uri, String localName)
                                {
                                    String value = super.getValue(uri, localName);
                                    if (value != null) {
                                        value = propertyResolver.resolvePlaceholders(value);
                                    }
                                    return value;
                                }
                            });
                        }
                    });
        } else {
            super.addSetProperties(pattern);
        }
    }

    /**
     * Without a creator, the class must have a public no-argument constructor, because begin falls
     * back to newInstance.
     */
    protected <T, P> void addObjectCreate2(final String pattern, final Class<T> clazz)
    {
        addObjectCreate2(pattern, clazz, null);
    }

    /**
     * Replaces ObjectCreateRule's begin so objects can be built through a creator, autowired, and
     * tracked as the current QuerySet.
     */
    protected <T, P> void addObjectCreate2(final String pattern, final Class<T> clazz, final Creator<T, P> creator)
    {
        addRule(pattern,
                new ObjectCreateRule(clazz)
                {
                    @SuppressWarnings("unchecked")
                    public void begin(Attributes attributes) throws Exception
                    {
                        // A configured attribute name lets the element override the class to load;
                        // otherwise the class given to the rule is used.
                        String realClassName = className;
                        if (attributeName != null) {
                            String value = attributes.getValue(attributeName);
                            if (value != null) {
                                realClassName = value;
                            }
                        }
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug(
                                "[ObjectCreateRule]{" + getLogger() + "}New " + realClassName);
                        }
                        // The class is loaded by name through the digester's class loader, so a
                        // name supplied as an override must be visible there.
                        Class<T> clazz = (Class<T>) digester.getClassLoader().loadClass(realClassName);
                        T instance = null;
                        if (creator == null) {
                            instance = clazz.newInstance();
                        } else {
                            // peek(0) is the enclosing element's object; if it is not of type P,
                            // the creator's call fails with ClassCastException.
                            instance = creator.create((P) peek(0));
                        }
                        // Autowiring happens before the push, so injected fields are already set
                        // when attribute and body rules run against the object.
                        appContext.getAutowireCapableBeanFactory().autowireBean(instance);
                        // Setting it current here, before the children are parsed, lets nested
                        // objects reach their QuerySet during parsing.
                        if (instance instanceof QuerySet) {
                            QuerySet.setCurrent((QuerySet) instance);
                        }
                        digester.push(instance);
                    }

                    @Override
                    public void end() throws Exception
                    {
                        // The bean is taken before super.end pops it off the stack.
                        Object bean = digester.peek();
                        super.end();
                        // init runs only after every child has been attached; the current set is
                        // then cleared.
                        if (bean instanceof QuerySet) {
                            ((QuerySet) bean).init();
                            QuerySet.unsetCurrent();
                        }
                    }
                });
    }


    /**
     * With resolution on, placeholders in the element body are replaced before the method is
     * called, so a body of ${db.url} reaches setUrl already substituted.
     */
    public void addCallMethod(String pattern, String methodName, int paramCount, boolean resolvePlaceholders)
    {
        if (resolvePlaceholders) {
            addRule(pattern,
                    new CallMethodRule(methodName, paramCount)
                    {
                        public void end() throws Exception
                        {
                            if (bodyText != null) {
                                bodyText = propertyResolver.resolvePlaceholders(bodyText);
                            }
                            super.end();
                        }
                    });
        } else {
            super.addCallMethod(pattern, methodName, paramCount);
        }
    }

    @Override
    public void error(SAXParseException exception) throws SAXException
    {
    }

    /**
     * Only warnings are logged, with their position in the document.
     */
    @Override
    public void warning(SAXParseException exception) throws SAXException
    {
        LOGGER.warn("Warning parsing configuration at line " + exception.getLineNumber() + " column "
            + exception.getColumnNumber() + ": " + exception.getMessage());
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
    }

    /**
     * Builds a child from the parent object taken off the digester stack, so children can take
     * their parent through the constructor.
     */
    interface Creator<T,P>
    {
        T create(P parent);
    }
}
