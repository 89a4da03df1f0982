/*
 * Reads per-category issue counts for one project, returning one record per component plus one for
 * issues without a component. The inner query counts summary rows by component and status, unions
 * a zero-count row for each of the project's components, and the outer query sums both by id.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.CategoryCountRecord
import backlog.support.IOContext
import scalikejdbc._

object CategoryCountDao extends DaoOnJDBC {

  /**
   * Example: a component with two open issues gives rows (2,0,0,0) and (0,0,0,0), which sum to two
   * open. A component with no issues still appears, with all zeros.
   */
  def findByProjectId(projectId: Int)(implicit io: IOContext): List[CategoryCountRecord] = {
    // Runs the query in a session obtained from the given IOContext.
    withDBSession(io) { implicit session =>
      // Issues with no component get id -1, an empty name and display_order 2147483647, the
      // largest Int, so that row sorts after every component.
      sql"""
SELECT
  id,
  name,
  project_id,
  display_order,
  created_user_id,
  created,
  updated_user_id,
  updated,
  sum(count_open)     AS count_open,
  sum(count_progress) AS count_progress,
  sum(count_resolved) AS count_resolved,
  sum(count_closed)   AS count_closed
FROM (
       SELECT
         CASE WHEN summary.component_id IS NULL THEN -1
         ELSE component.id END            AS id,
         CASE WHEN summary.component_id IS NULL THEN ''
         ELSE component.name END          AS name,
         summary.project_id,
         CASE WHEN summary.component_id IS NULL THEN 2147483647
         ELSE component.display_order END AS display_order,
         component.created_user_id,
         component.created,
         component.updated_user_id,
         component.updated,
         CASE WHEN summary.status_id = 1 THEN count(*)
         ELSE 0 END                       AS count_open,
         CASE WHEN summary.status_id = 2 THEN count(*)
         ELSE 0 END                       AS count_progress,
         CASE WHEN summary.status_id = 3 THEN count(*)
         ELSE 0 END                       AS count_resolved,
         CASE WHEN summary.status_id = 4 THEN count(*)
         ELSE 0 END                       AS count_closed
       FROM
         issue_component_summary AS summary
         LEFT OUTER JOIN component ON component.id = summary.component_id
       WHERE
         summary.project_id = $projectId
       GROUP BY summary.component_id, summary.status_id
       UNION
       SELECT
         component.*,
         0,
         0,
         0,
         0
       FROM component
       WHERE project_id = $projectId
     ) temp
GROUP BY id
ORDER BY display_order, id

     """.map(CategoryCountRecord(_)).list().apply()
    }
  }
}
