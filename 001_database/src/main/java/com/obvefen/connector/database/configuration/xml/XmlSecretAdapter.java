/*
 * JAXB adapter that masks secrets on output: marshalling turns every character into an asterisk,
 * keeping the length, while unmarshalling returns the value unchanged.
 */
package com.obvefen.connector.database.configuration.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class XmlSecretAdapter extends XmlAdapter<String, String> {

    @Override
    public String marshal(String password) throws Exception {
        if (password != null) {
            return password.replaceAll(".", "*");
        }
        return password;
    }

    @Override
    public String unmarshal(String password) throws Exception {
        return password;
    }
}
