/*
 * A JAXB-bound description of one template parameter: a name plus three flags, read from XML
 * attributes or set once through the constructor, and then only read.
 */
package com.obvefen.connector.database.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A named parameter of a statement template: {name}, '{name}', '%{name}' or '{name}%'.
 */
@XmlAccessorType( XmlAccessType.NONE )
public class SqlParameter
{
    @XmlAttribute
    private String name;

    /**
     * A missing attribute leaves the field at false, the default of a boolean.
     */
    @XmlAttribute
    private boolean quoted;

    @XmlAttribute
    private boolean wildcardPrefixed;

    @XmlAttribute
    private boolean wildcardSuffixed;

    /**
     * JAXB needs this to create an instance before it fills the fields.
     */
    public SqlParameter()
    {
    }

    public SqlParameter( String name, boolean quoted, boolean wildcardPrefixed, boolean wildcardSuffixed )
    {
        this.name = name;
        this.quoted = quoted;
        this.wildcardPrefixed = wildcardPrefixed;
        this.wildcardSuffixed = wildcardSuffixed;
    }

    public String getName()
    {
        return name;
    }

    public boolean isQuoted()
    {
        return quoted;
    }

    public boolean isWildcardPrefixed()
    {
        return wildcardPrefixed;
    }

    public boolean isWildcardSuffixed()
    {
        return wildcardSuffixed;
    }
}
