/*
 * Generates XML Schema text for the XML that query results are rendered as: one top-level element
 * per query, holding repeated row elements whose children are the result columns. getXSDSchema
 * builds the model with the Eclipse XSD library and adds a configuration annotation. It then calls
 * generateQueryType once per selected query, which gets column metadata from MetaDataService and
 * maps each column's type through setType. The finished model is serialized through an in-memory
 * EMF resource, and the text is cached per query set name and query name. The static targetNs
 * methods compute the namespace the schema declares.
 */
package com.obvefen.connector.database.service;

import com.obvefen.connector.database.configuration.ColumnMetaData;
import com.obvefen.connector.database.configuration.Configuration;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QueryMetaData;
import com.obvefen.connector.database.configuration.QuerySet;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDMaxLengthFacet;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;

@Service
public class XMLSchemaService {
    public static final String XSD_PREFIX = "xs";

    /**
     * The namespace for a whole query set is a fixed base followed by the set name.
     */
    public static String targetNs(String querySetName) {
        return "http://db-connector.example/database/querySet/" + querySetName;
    }

    /**
     * With a query name, the namespace is built from the query name alone and the set name is not
     * used. Without one, it falls back to the set namespace.
     */
    public static String targetNs(String querySetName, String queryName) {
        if (queryName != null) {
            return "http://db-connector.example/database/" + queryName;
        }
        else {
            return targetNs(querySetName);
        }
    }

    /**
     * A null query selects the set-wide namespace.
     */
    public static String targetNs(QuerySet querySet, Query query) {
        return targetNs(querySet.getName(), query != null ? query.getName() : null);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(XMLSchemaService.class);
    private static final String CACHE_NAME = "xmlSchemaCache";

    @Autowired
    MetaDataService metadataService;

    @Autowired
    ConfigurationService configService;

    /**
     * Two build properties joined with -r; version 1.4 and revision 212 give 1.4-r212.
     */
    @Value("${info.build.version}-r${info.build.revision}")
    private String fullVersion;

    protected Configuration getConfiguration() {
    	return configService.getConfiguration();
    }

    @CacheEvict(cacheNames=CACHE_NAME, allEntries = true)
    public void clearAll() {
        // nothing to do, trigger cache
    }

    /**
     * Evicts only the entry for this set and query pair, using the same key expression as
     * getXSDSchema.
     */
    @CacheEvict(cacheNames=CACHE_NAME, key = "{#querySet.name,#query?.name}")
    public void clear(QuerySet querySet, Query query) {
        // nothing to do, trigger cache
    }

    /**
     * The key pairs the set name with the query name or null, so the whole-set schema and each
     * single-query schema are separate entries. sync makes concurrent callers for the same key
     * wait for one generation.
     */
    @Cacheable(cacheNames=CACHE_NAME, key = "{#querySet.name,#query?.name}", sync = true)
    public String getXSDSchema(QuerySet querySet, Query query) throws SQLException, IOException {
        XSDSchema xsdSchema = XSDFactory.eINSTANCE.createXSDSchema();
        // Schema-language constructs are written with the xsd prefix. The null prefix maps the
        // target namespace as the default, so generated query and column element names carry no
        // prefix.
        xsdSchema.setSchemaForSchemaQNamePrefix("xsd");
        xsdSchema.getQNamePrefixToNamespaceMap().put(
                xsdSchema.getSchemaForSchemaQNamePrefix(),
                "http://www.w3.org/2001/XMLSchema");
        String targetNs = targetNs(querySet, query);
        xsdSchema.setTargetNamespace(targetNs);
        xsdSchema.getQNamePrefixToNamespaceMap().put(null, targetNs);

        // The configuration annotation is added before any query element, so it comes first in the
        // serialized schema.
        createAnnotation(xsdSchema, getConfiguration());

        for(Query q : querySet.getQueries()) {
            // With a query given, only the set member with the same name is generated; with null,
            // every query in the set is. The element is built from the set's own Query object q.
            if (query != null && (!query.getName().equals(q.getName())))
                continue;
            generateQueryType(querySet, q, xsdSchema);
        }

        // Registering the XSD resource factory for the xsd extension makes createResource produce
        // an XSDResourceImpl for the nominal foo.xsd URI. That URI only selects the factory,
        // because the resource is saved to a byte buffer and never to that location.
        final ResourceSet resourceSet = new ResourceSetImpl();

        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd",
            new XSDResourceFactoryImpl());

        Resource resource = resourceSet.createResource(URI.createURI("foo.xsd"));
        assert(resource != null && resource instanceof XSDResourceImpl);
        resource.getContents().add(xsdSchema);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resource.save(baos, null);
        // The serialized bytes are decoded as UTF-8 to produce the returned string.
        String xmlSchema = baos.toString(Charset.forName("UTF-8"));
        LOGGER.debug("Generating XMLSchema for querySet {} with targetNamespace {}\n" + xmlSchema, querySet.getId(), targetNs);
        return xmlSchema;
    }

    /**
     * Adds one top-level element declaration for the query. If findDecl finds an element with the
     * same name already in the schema, nothing is added. Metadata is fetched before that check and
     * may be null.
     */
    protected void generateQueryType(QuerySet querySet, Query query, XSDSchema xsdSchema) throws SQLException {
        QueryMetaData metaData = metadataService.getMetadata(query);
        // When a query is given, its own emitNullColumns setting replaces the set's value.
        boolean emitNullColumns = querySet.isEmitNullColumns();
        if (query != null) {
           emitNullColumns = query.isEmitNullColumns();
        }

        XSDElementDeclaration queryElemDecl = findDecl(xsdSchema, query);
        if (queryElemDecl != null) {
            return;
        }
        queryElemDecl = XSDFactory.eINSTANCE.createXSDElementDeclaration();
        queryElemDecl.setName(query.getName());

        XSDComplexTypeDefinition rootDef = XSDFactory.eINSTANCE.createXSDComplexTypeDefinition();
        queryElemDecl.setAnonymousTypeDefinition(rootDef);


        // Structure built here: the query element's anonymous complex type holds a sequence with a
        // single row element, allowed zero or more times.
        XSDModelGroup rowSequence = XSDFactory.eINSTANCE.createXSDModelGroup();
        rowSequence.setCompositor(XSDCompositor.SEQUENCE_LITERAL);

        XSDParticle particle = XSDFactory.eINSTANCE.createXSDParticle();
        particle.setContent(rowSequence);
        rootDef.setContent(particle);


        XSDElementDeclaration row =
            XSDFactory.eINSTANCE.createXSDElementDeclaration();
        row.setName("row");

        particle = XSDFactory.eINSTANCE.createXSDParticle();
        particle.setContent(row);
        particle.setMinOccurs(0);
        particle.setMaxOccurs(XSDParticle.UNBOUNDED);
        rowSequence.getContents().add(particle);

        // Rows get a typed column sequence only when metadata exists and lists columns. Otherwise
        // row has no type definition, which XML Schema treats as anyType.
        if (metaData != null && (!metaData.getColumns().isEmpty())) {
            XSDComplexTypeDefinition rowDef = XSDFactory.eINSTANCE.createXSDComplexTypeDefinition();
            row.setAnonymousTypeDefinition(rowDef);

            XSDModelGroup colSequence = XSDFactory.eINSTANCE.createXSDModelGroup();
            colSequence.setCompositor(XSDCompositor.SEQUENCE_LITERAL);

            particle = XSDFactory.eINSTANCE.createXSDParticle();
            particle.setContent(colSequence);
            rowDef.setContent(particle);

            // Each column becomes a child element named by its reported column name, in result set
            // order.
            for(ColumnMetaData colMetaData : metaData.getColumns()) {
                XSDElementDeclaration col =
                    XSDFactory.eINSTANCE.createXSDElementDeclaration();
                col.setName(colMetaData.getColumnName());
                setType(xsdSchema, col, colMetaData);

                particle = XSDFactory.eINSTANCE.createXSDParticle();
                particle.setContent(col);
                // An optional column is handled in one of two ways. When null columns are emitted,
                // it stays required but may be nil. When they are not, minOccurs 0 lets it be left
                // out. Non-optional columns are required and not nillable.
                if (colMetaData.isOptional()) {
                    if (emitNullColumns) {
                        col.setNillable(true);
                    }
                    else {
                        particle.setMinOccurs(0);
                    }
                }

                colSequence.getContents().add(particle);

            }
        }

        // The declaration is appended to the schema only after its content is built, and the query
        // annotation is attached after that.
        xsdSchema.getContents().add(queryElemDecl);

        createAnnotation(queryElemDecl,query);
    }

    /**
     * Maps the JDBC type code to a built-in XML Schema type. String-like codes, BIT included,
     * become string, restricted by a maxLength facet when the reported precision is positive. For
     * example, a VARCHAR with precision 40 gets an anonymous string type with maxLength 40, while
     * precision 0 gives plain string. Any code not listed is logged and typed as string.
     */
    private void setType(XSDSchema xsdSchema, XSDElementDeclaration col, ColumnMetaData colMetaData) throws SQLException {
        switch(colMetaData.getSqlType()) {
        case Types.NVARCHAR:
        case Types.BIT:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            if (colMetaData.getPrecision() > 0) {
                XSDSimpleTypeDefinition def = XSDFactory.eINSTANCE.createXSDSimpleTypeDefinition();
                def.setBaseTypeDefinition(xsdSchema.getSchemaForSchema().
                    resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "string"));
                XSDMaxLengthFacet facet = XSDFactory.eINSTANCE.createXSDMaxLengthFacet();
                facet.setLexicalValue(""+colMetaData.getPrecision());
                def.getFacetContents().add(facet);
                col.setAnonymousTypeDefinition(def);
            }
            else {
                col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                    resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "string"));
            }
            break;
        // TINYINT, SMALLINT and INTEGER all map to int, so every value they can hold fits the
        // schema type.
        case Types.TINYINT:
        case Types.INTEGER:
        case Types.SMALLINT:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "int"));
            break;
        case Types.BIGINT:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "long"));
            break;
        case Types.DECIMAL:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "decimal"));
            break;
        // FLOAT maps to float, while REAL shares double with DOUBLE.
        case Types.FLOAT:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "float"));
            break;
        case Types.REAL:
        case Types.DOUBLE:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "double"));
            break;
        case Types.BOOLEAN:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "boolean"));
            break;
        case Types.DATE:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "date"));
            break;
        case Types.TIME:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "time"));
            break;
        case Types.TIMESTAMP:
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "dateTime"));
            break;
        default:
            LOGGER.warn("Unknown column type: {}", colMetaData.getSqlType());
            col.setTypeDefinition(xsdSchema.getSchemaForSchema().
                resolveSimpleTypeDefinition("http://www.w3.org/2001/XMLSchema", "string"));
            break;
        }
    }

    /**
     * Linear search of the schema's top-level element declarations by name; returns null when none
     * matches.
     */
    private XSDElementDeclaration findDecl(XSDSchema xsdSchema, Query query) {
        for(XSDElementDeclaration queryDecl : xsdSchema.getElementDeclarations()) {
            if (query.getName().equals(queryDecl.getName())) {
                return queryDecl;
            }
        }
        return null;
    }

    /**
     * Adds a schema-level annotation with an appinfo element recording the configuration digest,
     * its modification time and the connector build version. All three are attributes with the f
     * prefix in the connector namespace.
     */
    private XSDAnnotation createAnnotation (XSDSchema xsdSchema, Configuration config) {
        XSDAnnotation configAnno = XSDFactory.eINSTANCE.createXSDAnnotation();
        xsdSchema.getContents().add(configAnno);

        Element configInfo =
            configAnno.createApplicationInformation("http://db-connector.example/database/");
        configAnno.getElement().appendChild(configInfo);

        configInfo.setAttributeNS("http://db-connector.example/database/", "f:digest", config.getDigest());
        // getModified is treated as epoch milliseconds and rendered through Date.toString, which
        // uses the JVM's default time zone.
        configInfo.setAttributeNS("http://db-connector.example/database/", "f:last-modified", new Date(config.getModified()).toString());
        configInfo.setAttributeNS(
                "http://db-connector.example/database/", "f:connectorVersion",
                fullVersion);

        return configAnno;
    }

    /**
     * Sets the query element's annotation, replacing any it already had. Its appinfo records the
     * query's autoCreate, autoDelete and enabled flags as the strings true or false.
     */
    protected XSDAnnotation createAnnotation (XSDElementDeclaration queryElemDecl, Query query) {
        XSDAnnotation queryAnno = XSDFactory.eINSTANCE.createXSDAnnotation();
        queryElemDecl.setAnnotation(queryAnno);

        Element queryInfo =
            queryAnno.createApplicationInformation("http://db-connector.example/database/");

        queryAnno.getElement().appendChild(queryInfo);

        queryInfo.setAttributeNS("http://db-connector.example/database/", "f:autoCreate", Boolean.toString(query.isAutocreate()));
        queryInfo.setAttributeNS("http://db-connector.example/database/", "f:autoDelete", Boolean.toString(query.isAutodelete()));
        queryInfo.setAttributeNS("http://db-connector.example/database/", "f:enabled", Boolean.toString(query.isEnabled()));

        return queryAnno;
    }
}
