/*
 * A named query within a query set, holding up to four operations (create, retrieve, update,
 * delete), key attributes and flags bound from XML attributes. Its enabled and emit-null-columns
 * flags are combined with the parent QuerySet, so the set can switch them off for all of its
 * queries. A per-thread current query is mirrored into the logging MDC under query.name, and any
 * code on the same thread can read it through getCurrent. setCurrent and unsetCurrent must be
 * paired on one thread, or the thread keeps the stale query and MDC entry.
 */
package com.obvefen.connector.database.configuration;

import com.obvefen.connector.database.configuration.xml.XmlSecretAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@XmlAccessorType(value = XmlAccessType.NONE)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class Query {

    /**
     * The query must be non-null, because its name is read first. A later call on the same thread
     * replaces both the MDC value and the thread-local.
     */
    public static void setCurrent(Query query) {

        MDC.put(MDC_QUERY_NAME, query.getName());
        current.set(query);
    }

    public static Query getCurrent() {
        return current.get();
    }

    /**
     * Clears both the MDC key and the thread-local, so getCurrent returns null afterwards on this
     * thread.
     */
    public static void unsetCurrent() {

        MDC.remove( MDC_QUERY_NAME );
        current.remove();
    }

    /**
     * Each thread sees only the query it set itself.
     */
    private final static ThreadLocal<Query> current = new ThreadLocal<>();

    private static final Logger LOGGER = LoggerFactory.getLogger( Query.class );

    private static final String MDC_QUERY_NAME = "query.name";

    @XmlAttribute
    private String name;

    @XmlAttribute
    @XmlJavaTypeAdapter(XmlSecretAdapter.class)
    private String queryKey;

    @XmlAttribute
    @XmlJavaTypeAdapter(XmlSecretAdapter.class)
    private String deleteKey;

    @XmlElement(name = "retrieve")
    private RetrieveOperation retrieveOperation;

    @XmlElement(name = "create")
    private CreateOperation createOperation;

    @XmlElement(name = "update")
    private UpdateOperation updateOperation;

    @XmlElement(name = "delete")
    private DeleteOperation deleteOperation;

    /**
     * Both auto flags are plain XML attributes and are not combined with the query set.
     */
    @XmlAttribute
    private boolean autocreate = false;

    @XmlAttribute
    private boolean autodelete = false;

    /**
     * This is the query's own flag. isEnabled can still report false when the parent set is
     * disabled.
     */
    private boolean enabled = true;

    // Has empty columns returned to the caller
    private boolean emitNullColumns = false;

    /**
     * This stays null when the no-arg constructor is used, and the id and flag getters handle that
     * case.
     */
    @XmlTransient
    private QuerySet querySet;

    public Query() {
    }

    @Autowired
    public Query(QuerySet parent) {
        this.querySet = parent;
    }

    /**
     * For example, set sales with query orders gives sales/orders. Without a set the id is
     * ./orders.
     */
    public String getId() {

        if (querySet != null)
            return querySet.getId() + "/" + getName();

        return "./" + getName();
    }

    public QuerySet getQuerySet() {
        return querySet;
    }

    /**
     * A disabled parent set overrides this query: a set with enabled=false makes the query report
     * false even when its own flag is true.
     */
    @XmlAttribute
    public boolean isEnabled() {

        if (getQuerySet() != null && !getQuerySet().isEnabled())
            return false;

        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Both levels must be true. For example, a set with true and a query with false gives false,
     * and a set with false and a query with true also gives false.
     */
    @XmlAttribute
    public boolean isEmitNullColumns() {

        if( querySet != null)
        {
            if( querySet.isEmitNullColumns() == false)
                return false;
        }
        return this.emitNullColumns;
    }

    public void setEmitNullColumns( boolean emitNullColumns )
    {
        this.emitNullColumns = emitNullColumns;
    }

    public boolean isAutocreate() {
        return autocreate;
    }

    public void setAutocreate(boolean autocreate) {
        this.autocreate = autocreate;
    }

    public boolean isAutodelete() {
        return autodelete;
    }

    public void setAutodelete(boolean autodelete) {
        this.autodelete = autodelete;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getQueryKey()
    {
        return queryKey;
    }

    public void setDeleteKey( String deleteKey )
    {
        this.deleteKey = deleteKey;
    }

    public String getDeleteKey()
    {
        return deleteKey;
    }

    public void setQueryKey( String queryKey )
    {
        this.queryKey = queryKey;
    }

    public CreateOperation getCreateOperation() {

        return this.createOperation;
    }

    /**
     * The checked exception is declared but never thrown, because the body only assigns.
     */
    public void setCreateOperation(CreateOperation op)
            throws ConfigurationException {

        this.createOperation = op;
    }

    public DeleteOperation getDeleteOperation()
    {
        return deleteOperation;
    }

    public void setDeleteOperation( DeleteOperation deleteOperation )
    {
        this.deleteOperation = deleteOperation;
    }

    public RetrieveOperation getRetrieveOperation()
    {
        return retrieveOperation;
    }

    public void setRetrieveOperation( RetrieveOperation retrieveOperation )
            throws ConfigurationException
    {
        this.retrieveOperation = retrieveOperation;
    }

    public UpdateOperation getUpdateOperation()
    {
        return updateOperation;
    }

    public void setUpdateOperation( UpdateOperation updateOperation )
    {
        this.updateOperation = updateOperation;
    }

    /**
     * Returns a new list on each call, in the fixed order create, delete, update, retrieve, and
     * skips absent operations.
     */
    public Collection<Operation> getOperations()
    {
        List<Operation> ops = new ArrayList<>();
        if( getCreateOperation() != null )
            ops.add( getCreateOperation() );
        if( getDeleteOperation() != null )
            ops.add( getDeleteOperation() );
        if( getUpdateOperation() != null )
            ops.add( getUpdateOperation() );
        if( getRetrieveOperation() != null )
            ops.add( getRetrieveOperation() );

        return ops;
    }

    /**
     * A HashSet merges the names from all operations, so a name used by two operations appears
     * once, and the order is not defined.
     */
    public Iterable<String> getParameterNames()
    {
        HashSet<String> names = new HashSet<>();
        getOperations().forEach( o ->
        {
            o.getParameters().stream().forEach( p -> names.add( p.getName() ) );
        } );

        return names;
    }

    @Override
    public String toString()
    {
        // Keys are shown only as <set> or null, and the operations print through their own
        // toString.
        return "Query [name=" + name + ", queryKey=" + ( StringUtils.isEmpty( queryKey ) ? null : "<set>" ) + ", deleteKey="
                + ( StringUtils.isEmpty( deleteKey ) ? null : "<set>" ) + ", retrieveOperation="
                + retrieveOperation + ", createOperation=" + createOperation + ", updateOperation=" + updateOperation
                + ", deleteOperation=" + deleteOperation + ", autocreate=" + autocreate + ", autodelete=" + autodelete + ", enabled=" + enabled + ", emitNullColumns=" + emitNullColumns + "]";
    }

}
