/*
 * Stand-in for the outside mail library's bean of the commit a changelog entry is about (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public class CommitInfo {
    private int projectId;
    private String projectKey;
    private String revision;
    private String repoType;
    private String repoName;
    private String refname;

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setRefname(String refname) {
        this.refname = refname;
    }
}
