/*
 * Stand-in for the outside mail library's bean of an issue comment (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public class Comment {
    private int id;
    private String content;
    private Changelog changelog;
    private com.nulabinc.backlogmail.domain.model.space.User createdUser;
    private Integer createdUserId;
    private java.util.Date created;
    private Integer updatedUserId;
    private java.util.Date updated;

    public void setId(int id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setChangelog(Changelog changelog) {
        this.changelog = changelog;
    }

    public void setCreatedUser(com.nulabinc.backlogmail.domain.model.space.User createdUser) {
        this.createdUser = createdUser;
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
