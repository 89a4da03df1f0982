package backlog.domain.model.mail

import scala.concurrent.Future

/** Sends the application's mail; implemented in the mail adapter. */
trait MailService {

  /** Sends one plain-text mail; the Future fails when the mail server cannot take it. */
  def send(from: String, to: String, subject: String, text: String): Future[Unit]

}
