/*
 * Stand-in for the outside mail library's bean of a category (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.project;

public class Category {
    private int id;
    private int projectId;
    private String name;
    private Integer createdUserId;
    private java.util.Date created;
    private Integer updatedUserId;
    private java.util.Date updated;

    public void setId(int id) {
        this.id = id;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedUserId(Integer createdUserId) {
        this.createdUserId = createdUserId;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public void setUpdatedUserId(Integer updatedUserId) {
        this.updatedUserId = updatedUserId;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }
}
