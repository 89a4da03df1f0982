/*
 * Stand-in for the outside mail library's bean of a git repository (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills and the getters that are read.
 */
package com.nulabinc.backlogmail.domain.model.git;

public class GitRepository {
    private int id;
    private String name;
    private String description;
    private String hookUrl;
    private java.util.Date updated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHookUrl(String hookUrl) {
        this.hookUrl = hookUrl;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }
}
