/*
 * Stores a StarNotify record and returns it in a Future.
 */
package backlog.domain.model.star

import backlog.support.IOContext

import scala.concurrent.Future

trait StarNotifyRepository {
  def add(starNotify: StarNotify)(implicit io: IOContext): Future[StarNotify]
}
