/*
 * Stand-in for the outside mail library's bean of an issue status (id only) (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills and the getters that are read.
 */
package com.nulabinc.backlogmail.domain.model.project;

public class Status {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
