/*
 * Stand-in for the outside mail library's bean of an issue (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.issue;

/**
 * Holds an issue's fields through setters that store each argument as given, with no checks and no
 * copies of the lists. There are no getters, so nothing set here can be read back through this
 * class. Optional values use boxed types (resolution, hours, user ids) so they can be null, while
 * id, key id, status and priority are primitives that default to 0.
 */
public class Issue {
    private int id;
    private int keyId;
    private String summary;
    private String description;
    private int statusId;
    private com.nulabinc.backlogmail.domain.model.space.User assigner;
    private int priority;
    private Integer resolutionId;
    private com.nulabinc.backlogmail.domain.model.project.Project project;
    private com.nulabinc.backlogmail.domain.model.project.IssueType issueType;
    private java.util.List<com.nulabinc.backlogmail.domain.model.project.Category> components;
    private java.util.List<com.nulabinc.backlogmail.domain.model.project.Version> versions;
    private java.util.List<com.nulabinc.backlogmail.domain.model.project.Version> fixedVersions;
    private java.util.Date startDate;
    private java.util.Date limitDate;
    private Float estimatedHours;
    private Float actualHours;
    private java.util.List<Attachment> attachments;
    private java.util.List<com.nulabinc.backlogmail.domain.model.customfield.value.CustomFieldValue> customFieldValues;
    private Integer createdUserId;
    private java.util.Date created;
    private Integer updatedUserId;
    private java.util.Date updated;
    private com.nulabinc.backlogmail.domain.model.space.User createdUser;
    private com.nulabinc.backlogmail.domain.model.space.User updatedUser;

    public void setId(int id) {
        this.id = id;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public void setAssigner(com.nulabinc.backlogmail.domain.model.space.User assigner) {
        this.assigner = assigner;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setResolutionId(Integer resolutionId) {
        this.resolutionId = resolutionId;
    }

    public void setProject(com.nulabinc.backlogmail.domain.model.project.Project project) {
        this.project = project;
    }

    public void setIssueType(com.nulabinc.backlogmail.domain.model.project.IssueType issueType) {
        this.issueType = issueType;
    }

    public void setComponents(java.util.List<com.nulabinc.backlogmail.domain.model.project.Category> components) {
        this.components = components;
    }

    public void setVersions(java.util.List<com.nulabinc.backlogmail.domain.model.project.Version> versions) {
        this.versions = versions;
    }

    public void setFixedVersions(java.util.List<com.nulabinc.backlogmail.domain.model.project.Version> fixedVersions) {
        this.fixedVersions = fixedVersions;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public void setLimitDate(java.util.Date limitDate) {
        this.limitDate = limitDate;
    }

    public void setEstimatedHours(Float estimatedHours) {
        this.estimatedHours = estimatedHours;
    }

    public void setActualHours(Float actualHours) {
        this.actualHours = actualHours;
    }

    public void setAttachments(java.util.List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setCustomFieldValues(java.util.List<com.nulabinc.backlogmail.domain.model.customfield.value.CustomFieldValue> customFieldValues) {
        this.customFieldValues = customFieldValues;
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

    public void setCreatedUser(com.nulabinc.backlogmail.domain.model.space.User createdUser) {
        this.createdUser = createdUser;
    }

    public void setUpdatedUser(com.nulabinc.backlogmail.domain.model.space.User updatedUser) {
        this.updatedUser = updatedUser;
    }
}
