/*
 * Each helper inserts one row with fixed filler columns and returns the generated key as an Int.
 * All of them go through insert, which reads TestServers.configuration first and then runs the
 * statement in an AutoSession. The attachment tables get different sizes (3, 4 and 5), so a test
 * can tell which table a found row came from.
 */
package backlog.port.adapter.mail

import backlog.TestServers
import scalikejdbc._

/**
 * What the mail and rendering tests share: inserts of their own rows.
 */
object MailTestRows {

  private def insert(s: SQL[Nothing, NoExtractor]): Int = {
    // Read only for its side effect, before any SQL runs, so the connection settings are loaded
    // when AutoSession asks for a connection.
    TestServers.configuration
    s.updateAndReturnGeneratedKey().apply()(AutoSession).toInt
  }

  /**
   * The name is "Project " plus the key, which RepositoryFacadeImplTest compares against, and
   * archived is stored as given.
   */
  def project(spaceId: Int, key: String, archived: Boolean = false): Int = insert(sql"""
    INSERT INTO project (SPACE_ID, PROJECT_KEY, DISABLED, NAME, ARCHIVED, CREATED, UPDATED)
    VALUES ($spaceId, $key, 0, ${"Project " + key}, $archived, NOW(), NOW())""")

  def page(spaceId: Int, projectId: Int, name: String): Int = insert(sql"""
    INSERT INTO page (SPACE_ID, PROJECT_ID, NAME, CONTENT, CREATED, UPDATED)
    VALUES ($spaceId, $projectId, $name, 'text', NOW(), NOW())""")

  def issueAttachment(issueId: Int, name: String): Int = insert(sql"""
    INSERT INTO attachment (ISSUE_ID, NAME, SIZE, CREATED, UPDATED) VALUES ($issueId, $name, 3, NOW(), NOW())""")

  def pageAttachment(pageId: Int, name: String): Int = insert(sql"""
    INSERT INTO page_attachment (PAGE_ID, NAME, SIZE, CREATED, UPDATED) VALUES ($pageId, $name, 4, NOW(), NOW())""")

  def pullRequestAttachment(pullRequestId: Int, name: String): Int = insert(sql"""
    INSERT INTO pull_request_attachment (PULL_REQUEST_ID, NAME, SIZE, CREATED, UPDATED)
    VALUES ($pullRequestId, $name, 5, NOW(), NOW())""")

  def serviceType(target: String, prefixPath: String): Int = insert(sql"""
    INSERT INTO service_type (NAME, TARGET, PREFIX_PATH, CURRENCY_CODE, CURRENCY_UNIT, CURRENCY_UNIT_HEAD,
      CURRENCY_UNIT_AMOUNT, CURRENCY_FORMAT, CREATED, UPDATED)
    VALUES ('test', $target, $prefixPath, 'JPY', 'yen', false, 1, '#,##0', NOW(), NOW())""")

  /**
   * RepositoryFacadeImplTest finds this row again through getGitRepositories of the project's
   * space.
   */
  def gitRepository(projectId: Int, name: String): Int = insert(sql"""
    INSERT INTO repository (PROJECT_ID, TYPE, NAME, DISPLAY_ORDER, CREATED, UPDATED)
    VALUES ($projectId, 2, $name, 0, NOW(), NOW())""")
}
