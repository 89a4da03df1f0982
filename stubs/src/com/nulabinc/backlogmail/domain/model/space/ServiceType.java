/*
 * Stand-in for the outside mail library's bean of a service type (URL prefix of a target) (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills and the getters that are read.
 */
package com.nulabinc.backlogmail.domain.model.space;

public class ServiceType {
    private int id;
    private String prefixPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPrefixPath() {
        return prefixPath;
    }

    public void setPrefixPath(String prefixPath) {
        this.prefixPath = prefixPath;
    }
}
