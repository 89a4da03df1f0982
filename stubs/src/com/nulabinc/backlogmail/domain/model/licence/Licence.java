/*
 * Stand-in for the outside mail library's bean of a space's licence (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.licence;

public class Licence {
    private int spaceId;
    private boolean gantt;
    private boolean burndown;
    private boolean parentChildIssue;
    private boolean attribute;
    private java.util.Date startedOn;
    private Integer createdUserId;
    private java.util.Date created;
    private Integer updatedUserId;
    private java.util.Date updated;
    private LicenceType licenceType;

    public void setSpaceId(int spaceId) {
        this.spaceId = spaceId;
    }

    public void setGantt(boolean gantt) {
        this.gantt = gantt;
    }

    public void setBurndown(boolean burndown) {
        this.burndown = burndown;
    }

    public void setParentChildIssue(boolean parentChildIssue) {
        this.parentChildIssue = parentChildIssue;
    }

    public void setAttribute(boolean attribute) {
        this.attribute = attribute;
    }

    public void setStartedOn(java.util.Date startedOn) {
        this.startedOn = startedOn;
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

    public void setLicenceType(LicenceType licenceType) {
        this.licenceType = licenceType;
    }
}
