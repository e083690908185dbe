/*
 * Compiles the XSD text produced by XMLSchemaService into a javax.xml.validation Schema and caches
 * it per query set name and optional query name. The clear methods remove only these compiled
 * schemas; the XSD text that XMLSchemaService caches under the same key stays until it is cleared
 * there.
 */
package com.obvefen.connector.database.service;

import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QuerySet;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

@Service
public class SchemaValidatorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SchemaValidatorService.class);
    private static final String CACHE_NAME = "schemaCache";

    @Autowired
    XMLSchemaService xmlSchemaService;

    @Autowired
    private SchemaFactory schemaFactory;

    /**
     * The key is a list of the set name and either the query name or null, so a whole-set schema
     * and each single-query schema are cached separately. sync makes concurrent callers for one
     * key wait for a single build.
     */
    @Cacheable(cacheNames= CACHE_NAME, key = "{#querySet.name,#query?.name}", sync = true)
    public Schema getSchema(QuerySet querySet, Query query) throws SAXException, SQLException, IOException {
        LOGGER.debug("Generating Schema validator for querySet {} ...", querySet.getId());
        String xsd = xmlSchemaService.getXSDSchema(querySet, query);
        StringReader xsdReader = new StringReader(xsd);
        StreamSource source = new StreamSource(xsdReader);
        // A single SchemaFactory bean is shared, and SchemaFactory is not specified for use by
        // several threads at once, so compilation is serialized on that instance.
        synchronized (schemaFactory) {
            return schemaFactory.newSchema(source);
        }
    }

    @CacheEvict(cacheNames = CACHE_NAME, key = "{#querySet.name,#query?.name}")
    public void clear(QuerySet querySet, Query query) {
        // nothing to do
    }

    @CacheEvict(cacheNames = CACHE_NAME, allEntries = true)
    public void clearAll() {
        // nothing to do
    }
}
