/*
 * Delete step of a query. Its statement comes from the shared Operation base, and its fixed name
 * Delete becomes the last part of the operation id.
 */
package com.obvefen.connector.database.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@org.springframework.boot.context.properties.ConfigurationProperties (prefix="dbconnector")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public final class DeleteOperation extends Operation
{
    // Without a parent Query, getId falls back to ./Delete.
    public DeleteOperation()
    {
    }

    @Autowired
    protected DeleteOperation( Query parent )
    {
        super( parent );
    }

    // Being final, this pins the suffix used by Operation.getId, for example orders/Delete.
    @Override
    public final String getName()
    {
        return "Delete";
    }

    @Override
    public String toString()
    {
        return "DeleteOperation [statement=" + getStatement() + "]";
    }

}
