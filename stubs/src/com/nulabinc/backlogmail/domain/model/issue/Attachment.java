/*
 * Stand-in for the outside mail library's bean of an issue attachment (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills and the getters that are read.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public class Attachment {
    private int id;
    private int issueId;
    private String name;
    private long size;
    private Integer createdUserId;
    private java.util.Date created;
    private Integer updatedUserId;
    private java.util.Date updated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIssueId() {
        return issueId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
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
