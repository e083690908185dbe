// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

/** A character set, by name. */
public class CharacterSet {

    public static final CharacterSet UTF_8 = new CharacterSet("UTF-8");

    private final String name;

    public CharacterSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
