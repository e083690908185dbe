// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

import org.restlet.resource.Representation;

/** A call's response: a status (200 until set) and an entity. */
public class Response {

    private Status status = Status.SUCCESS_OK;
    private Representation entity;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setStatus(Status status, String description) {
        this.status = new Status(status, description);
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }
}
