/*
 * Stand-in for the outside mail library's RepositoryFacade (not served by any registry; this is not that
 * library): the blocking lookups the wiki renderer uses to resolve references in a text. The application
 * implements it (port.adapter.mail.RepositoryFacadeImpl).
 */
package com.nulabinc.backlogmail.sender;

import java.util.List;

import com.nulabinc.backlogmail.domain.model.git.GitRepository;
import com.nulabinc.backlogmail.domain.model.issue.Attachment;
import com.nulabinc.backlogmail.domain.model.project.Project;
import com.nulabinc.backlogmail.domain.model.project.Status;
import com.nulabinc.backlogmail.domain.model.pullreques.PullRequestAttachment;
import com.nulabinc.backlogmail.domain.model.space.ServiceType;
import com.nulabinc.backlogmail.domain.model.wiki.PageAttachment;

public interface RepositoryFacade {

    /** The service type of a target, or null when there is none. */
    ServiceType getServiceType(String target);

    Project getProject(Integer projectId);

    /** The git repositories of a space (empty for a null space id). */
    List<GitRepository> getGitRepositories(Integer spaceId);

    /** The names of all wiki pages of a project. */
    List<String> getPageNamesByProjectId(int projectId);

    /** All projects of a space, archived ones included (empty for a null space id). */
    List<Project> getProjects(Integer spaceId);

    Status getStatusByName(String name);

    /** The issue's attachment of that file name, or null. */
    Attachment findByIssueIdAndName(Integer issueId, String name);

    /** The wiki page's attachment of that file name, or null. */
    PageAttachment findByPageIdAndName(Integer pageId, String name);

    /** The pull request's attachment of that file name, or null. */
    PullRequestAttachment findByPullRequestIdAndName(Integer pullRequestId, String name);
}
