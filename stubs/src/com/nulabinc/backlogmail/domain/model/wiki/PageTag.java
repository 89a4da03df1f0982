/*
 * Stand-in for the outside mail library's bean of a wiki page tag (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.wiki;

public class PageTag {
    private int id;
    private int projectId;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
