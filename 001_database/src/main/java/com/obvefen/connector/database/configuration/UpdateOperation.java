/*
 * Spring prototype bean for an update operation, bound under the dbconnector properties prefix; it
 * adds nothing to Operation beyond the fixed name "Update" and a toString that shows its
 * statement, and can be built with or without a parent Query.
 */
package com.obvefen.connector.database.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The configuration for an 'update data' operation in a database connector configuration file.
 */
@Component
@ConfigurationProperties(prefix = "dbconnector")
@Scope("prototype")
public final class UpdateOperation extends Operation {

    public UpdateOperation() {
        super();
    }

    @Autowired
    public UpdateOperation(Query parent) {
        super(parent);
    }

    @Override
    public final String getName() {
        return "Update";
    }

    @Override
    public String toString() {
        return "UpdateOperation [statement=" + getStatement() + "]";
    }

}
