package com.obvefen.connector.database.configuration;

import com.obvefen.connector.database.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.util.StringUtils;

/**
 * A database statement.
 */
@XmlRootElement(name = "operation")
@XmlAccessorType(XmlAccessType.NONE)
public class Statement {

    @XmlElement
    private String template;

    @XmlElement
    private String sql;

    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "parameter")
    private List<SqlParameter> parameters = new ArrayList<>();

    public Statement() {
    }

    /**
     * Builds the SQL and parameter list from the template right away. The no-argument constructor
     * skips this, so there sql and parameters keep whatever the XML binding sets.
     */
    public Statement(String template) {
        this.template = template;
        generateSql();
    }

    /**
     * @return the SQL template
     */
    public String getTemplate() {
        return template;
    }

    /**
     * @return the generated SQL: a statement with parameters replaced by the place-holders, for example:
     * <p>
     * Template:
     * SELECT * FROM owner WHERE last_name = '{lastName}' AND city = '{city}' ORDER BY id
     * becomes:
     * generatedSql: "SELECT * FROM owner WHERE last_name = ? AND city = ? ORDER BY id
     * parameters: lastName:string, city:string
     */
    public String getSql() {
        return sql;
    }

    /**
     * @return the list of parameters contained in the statement
     */
    public List<SqlParameter> getParameters() {
        return parameters;
    }

    /*
     * Read the query template and create the statement generatedSql
     */
    private void generateSql() {
        // A null or blank template leaves sql null and yields an empty parameter list, never a
        // null one.
        sql = null;
        final ArrayList<SqlParameter> params = new ArrayList<>();
        if (StringUtils.hasText(template)) {
            sql = Utilities.processParameters(template, params);
        }
        // The list is unmodifiable once generated. The mutable list from the field initializer is
        // replaced only when generateSql runs.
        parameters = Collections.unmodifiableList(params);
    }

}
