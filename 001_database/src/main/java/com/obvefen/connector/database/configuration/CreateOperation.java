/*
 * Prototype-scoped Spring bean for a query's create operation. It keeps its parent query, reports
 * the fixed name "Create" and takes its statement from the base Operation.
 */
package com.obvefen.connector.database.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@org.springframework.boot.context.properties.ConfigurationProperties(prefix = "dbconnector")
@Scope(value = "prototype")
public final class CreateOperation extends Operation
{
    public CreateOperation()
    {
    }

    /**
     * The constructor the configuration digester calls, passing the enclosing Query as parent.
     */
    @Autowired
    protected CreateOperation(Query parent)
    {
        super(parent);
    }

    @Override
    public final String getName()
    {
        return "Create";
    }

    @Override
    public String toString()
    {
        return "CreateOperation [statement=" + getStatement() + "]";
    }
}
