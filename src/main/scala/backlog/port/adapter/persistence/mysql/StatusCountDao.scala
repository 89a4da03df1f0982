/*
 * Lists every status except id 0 with the number of issues a given project has in it, ordered by
 * display_order and then id.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.StatusCountRecord
import backlog.support.IOContext
import scalikejdbc._

object StatusCountDao extends DaoOnJDBC {

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[StatusCountRecord] = withDBSession(io) { implicit s =>
    // The LEFT OUTER JOIN keeps statuses that have no issues, and the CASE turns their null count
    // into 0; e.g. three issues in status 1 and none in status 2 yield counts 3 and 0.
    sql"""
SELECT
    status.*,
    CASE
        WHEN issue.total_count IS NOT NULL THEN issue.total_count
        ELSE 0
    END AS total_count
FROM
    status LEFT OUTER JOIN 
    (
    SELECT
        issue.status_id,
        count(*) as total_count
    FROM
        issue
    WHERE
        issue.project_id = ${projectId}
    GROUP BY
        issue.status_id
    ) as issue
    ON status.id=issue.status_id
WHERE
    status.id<>0
ORDER BY
    status.display_order,
    status.id
     """.map(StatusCountRecord(_)).list().apply()
  }
}
