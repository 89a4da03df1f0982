/*
 * Provides a singleton object that combines DaoOnJDBC with the dao.ProjectActivityNotifyDao trait.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.dao

object ProjectActivityNotifyDao extends DaoOnJDBC with dao.ProjectActivityNotifyDao
