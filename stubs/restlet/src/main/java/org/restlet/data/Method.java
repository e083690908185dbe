// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

/** A request method, compared by name. */
public class Method {

    public static final Method DELETE = new Method("DELETE");
    public static final Method GET = new Method("GET");
    public static final Method HEAD = new Method("HEAD");
    public static final Method OPTIONS = new Method("OPTIONS");
    public static final Method POST = new Method("POST");
    public static final Method PUT = new Method("PUT");

    /**
     * Only these six names give a shared constant in this stub; Restlet also has others, such as
     * TRACE and CONNECT.
     */
    private static final Method[] KNOWN = { DELETE, GET, HEAD, OPTIONS, POST, PUT };

    private final String name;

    public Method(String name) {
        this.name = name;
    }

    /** The constant of that name, else a new method of that name. */
    public static Method valueOf(String name) {
        for (Method m : KNOWN) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        return new Method(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Method && name.equals(((Method) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
