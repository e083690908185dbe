/*
 * Empty class that JAXB maps to the XML Schema root element named schema.
 */
package com.obvefen.connector.database.configuration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "schema", namespace = "http://www.w3.org/2001/XMLSchema")
public class QuerySetMetaData {
}
