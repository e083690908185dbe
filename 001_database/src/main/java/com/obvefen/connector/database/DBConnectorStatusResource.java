/*
 * Builds a plain-text diagnostic report of the connector in three parts: a build and
 * config-location header, one validation line per queryset, and the effective configuration XML
 * with password and queryKey values replaced by asterisks. If the configuration service holds a
 * configuration error, only that error's message is reported and the other sections are skipped.
 * The queryset check opens no transaction; it fetches each data source straight from the data
 * source service and tests it through DBUtil.
 */
package com.obvefen.connector.database;

import com.obvefen.connector.database.configuration.Configuration;
import com.obvefen.connector.database.configuration.ConfigurationException;
import com.obvefen.connector.database.util.DBUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.springframework.beans.factory.annotation.Value;

public class DBConnectorStatusResource extends AbstractResource {

    /**
     * Element and double-quoted attribute forms are matched separately and case-insensitively.
     * Group 1 is the non-whitespace value, so any whitespace around it inside the element is kept
     * as it is.
     */
    private static final Pattern PASSWORD_ELEM_PATTERN = Pattern.compile("<password>\\s*(\\S*)\\s*</password>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PASSWORD_ATTR_PATTERN = Pattern.compile(" password=\"(\\S*)\"", Pattern.CASE_INSENSITIVE);

    private static final Pattern QUERY_KEY_ELEM_PATTERN = Pattern.compile("<queryKey>\\s*(\\S*)\\s*</queryKey>", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUERY_KEY_ATTR_PATTERN = Pattern.compile(" queryKey=\"(\\S*)\"", Pattern.CASE_INSENSITIVE);

    @Value("${info.build.name}")
    private String name;

    @Value("${info.build.version}")
    private String version;

    @Value("${info.build.revision}")
    private String revision;

    public DBConnectorStatusResource(Context context, Request request, Response response) {
        super(context, request, response);
        getVariants().add(new Variant(MediaType.APPLICATION_XML));
    }

    @Override
    public Representation getRepresentation(Variant variant) {
        return new StringRepresentation(textOut(),MediaType.TEXT_PLAIN);
    }

    private String textOut() {
        StringBuilder builder = new StringBuilder();
        if (configService.getConfigurationError() != null)
            builder.append("Invalid configuration file: ").append(configService.getConfigurationError().getMessage());
        else {
            builder.append(checkConfigLocation());
            builder.append(checkDataSourceDefinitions());
            builder.append(checkConfigContent());
        }

        return builder.toString();
    }

    private String checkConfigLocation() {
        StringBuilder builder = new StringBuilder();

        // The header line reads like "name vVERSION-rREVISION" and is followed by a blank line; it
        // is built from the three injected build properties.
        builder.append(name).append(" v").append(version).append("-r").
                append(revision).append("\n");
        builder.append("\n");

        builder.append("Config Location:");
        builder.append("\n");
        String path = configService.configExists() ?
                configService.getConfigFile().toString() : "Configuration file is not properly set.";

        builder.append(path);
        builder.append("\n\n");

        return builder.toString();
    }

    private String checkConfigContent() {
        StringBuilder builder = new StringBuilder();
        builder.append("Effective configuration:");
        builder.append("\n");

        try {
            // Null means no configuration is loaded, and a ConfigurationException means it could
            // not be rendered; in both cases "- N/A -" is printed instead of the XML.
            String xml = configService.getEffectiveConfiguration();
            if (xml == null) {
                LOGGER.error("Could not get effective configuration: no configuration available");
                builder.append("- N/A -");

            } else {
                // Both maskers return a new string of the same length, so only the values inside
                // matched elements and attributes change.
                xml = maskPassword(xml);
                xml = maskQueryKey(xml);
                builder.append(xml);
            }

        } catch (ConfigurationException e) {
            LOGGER.error("Could not get effective configuration", e);
            builder.append("- N/A -");
        }

        builder.append("\n\n");

        return builder.toString();
    }

    private String checkDataSourceDefinitions() {
        StringBuilder builder = new StringBuilder();
        Configuration config = getConfiguration();

        builder.append("QuerySet Validation:");
        builder.append("\n");

        // An empty configuration gets a single notice line and skips the per-queryset loop.
        if (!config.hasQuerySets()) {
            builder.append("No QuerySet(s) found.");
            builder.append("\n\n");

            return builder.toString();
        }

        // Checks run in a fixed order: the disabled flag first, then any error the configuration
        // service recorded against the queryset. Only a queryset that passes both has its data
        // source fetched and validated, so disabled or failing entries never reach the database
        // from this loop.
        config.forEach(querySet -> {
            builder.append(querySet.getName());

            if (!querySet.isEnabled()) {
                builder.append(" - DISABLED");

            } else if (configService.getQuerySetError(querySet) != null) {
                builder.append(" - DISABLED (reason: ").append(configService.getQuerySetError(querySet)).append(")");

            } else {
                DataSource ds = dataSourceService.get(querySet);
                boolean valid = DBUtil.validateDataSource(querySet, ds);
                if (valid) {
                    builder.append(" - Passed!");
                } else {
                    builder.append(" - Failed. Please check datasource/database configuration for this queryset.");
                }
            }
            builder.append("\n");
        });

        builder.append("\n");

        return builder.toString();
    }

    /**
     * Each matched value is swapped for the same number of asterisks, e.g. <password> s3cret
     * </password> becomes <password> ****** </password>. Because the length is unchanged, the
     * start and end offsets the matcher finds on the original string still line up in the rebuilt
     * fileStr.
     */
    private String maskPassword(String fileStr) {
        Matcher m = PASSWORD_ELEM_PATTERN.matcher(fileStr);
        while (m.find()) {
            String passwordValue = m.group(1);
            String maskedPasswordValue = passwordValue.replaceAll(".","*");
            fileStr = fileStr.substring(0, m.start(1)) + maskedPasswordValue + fileStr.substring(m.end(1));
        }

        // A second matcher is created on the updated string for the attribute form, e.g.
        // password="abc" becomes password="***". An empty value still matches and stays empty.
        m = PASSWORD_ATTR_PATTERN.matcher(fileStr);
        while (m.find()) {
            String passwordValue = m.group(1);
            String maskedPasswordValue = passwordValue.replaceAll(".","*");
            fileStr = fileStr.substring(0, m.start(1)) + maskedPasswordValue + fileStr.substring(m.end(1));
        }

        return fileStr;
    }

    /**
     * Uses the same equal-length masking as maskPassword, applied first to queryKey elements and
     * then to queryKey attributes.
     */
    private String maskQueryKey(String fileStr) {
        Matcher m = QUERY_KEY_ELEM_PATTERN.matcher(fileStr);
        while (m.find()) {
            String queryKey = m.group(1);
            String maskedQueryKey = queryKey.replaceAll(".","*");
            fileStr = fileStr.substring(0, m.start(1)) + maskedQueryKey + fileStr.substring(m.end(1));
        }

        m = QUERY_KEY_ATTR_PATTERN.matcher(fileStr);
        while (m.find()) {
            String queryKey = m.group(1);
            String maskedQueryKey = queryKey.replaceAll(".","*");
            fileStr = fileStr.substring(0, m.start(1)) + maskedQueryKey + fileStr.substring(m.end(1));
        }

        return fileStr;
    }
}
