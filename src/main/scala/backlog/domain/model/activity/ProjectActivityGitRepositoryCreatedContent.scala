/*
 * Records a newly created git repository; it links neither issues nor pull requests.
 */
package backlog.domain.model.activity

case class ProjectActivityGitRepositoryCreatedContent(repository: GitRepositorySnapshot)
    extends ProjectActivityContent
