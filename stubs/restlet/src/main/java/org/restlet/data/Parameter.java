// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

/** A name and its value. */
public class Parameter {

    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Parameter && java.util.Objects.equals(name, ((Parameter) o).name)
                && java.util.Objects.equals(value, ((Parameter) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, value);
    }
}
