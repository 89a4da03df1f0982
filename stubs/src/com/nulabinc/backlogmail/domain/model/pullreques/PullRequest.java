/*
 * Stand-in for the outside mail library's bean of a pull request (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.pullreques;

public class PullRequest {
    private int id;
    private int projectId;
    private int repositoryId;
    private int number;
    private String summary;
    private String description;
    private String base;
    private String branch;
    private int statusId;
    private Integer assignerId;
    private Integer issueId;
    private java.util.Date closedAt;
    private java.util.Date mergedAt;
    private com.nulabinc.backlogmail.domain.model.git.GitRepository repository;
    private com.nulabinc.backlogmail.domain.model.space.User assigner;
    private com.nulabinc.backlogmail.domain.model.space.User createdUser;
    private com.nulabinc.backlogmail.domain.model.project.Project project;
    private com.nulabinc.backlogmail.domain.model.issue.Issue issue;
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

    public void setRepositoryId(int repositoryId) {
        this.repositoryId = repositoryId;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public void setAssignerId(Integer assignerId) {
        this.assignerId = assignerId;
    }

    public void setIssueId(Integer issueId) {
        this.issueId = issueId;
    }

    public void setClosedAt(java.util.Date closedAt) {
        this.closedAt = closedAt;
    }

    public void setMergedAt(java.util.Date mergedAt) {
        this.mergedAt = mergedAt;
    }

    public void setRepository(com.nulabinc.backlogmail.domain.model.git.GitRepository repository) {
        this.repository = repository;
    }

    public void setAssigner(com.nulabinc.backlogmail.domain.model.space.User assigner) {
        this.assigner = assigner;
    }

    public void setCreatedUser(com.nulabinc.backlogmail.domain.model.space.User createdUser) {
        this.createdUser = createdUser;
    }

    public void setProject(com.nulabinc.backlogmail.domain.model.project.Project project) {
        this.project = project;
    }

    public void setIssue(com.nulabinc.backlogmail.domain.model.issue.Issue issue) {
        this.issue = issue;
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
