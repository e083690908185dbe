/*
 * A JAXB adapter that writes an Instant as its ISO-8601 text and parses it back, passing null
 * through in both directions.
 */
package com.obvefen.connector.database.configuration.xml;

import java.time.Instant;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XmlInstantAdapter extends XmlAdapter<String, Instant> {

    @Override
    public String marshal(Instant instant) throws Exception {
        return instant != null ? instant.toString() : null;
    }

    @Override
    public Instant unmarshal(String value) throws Exception {
        return value != null ? Instant.parse(value) : null;
    }
}
