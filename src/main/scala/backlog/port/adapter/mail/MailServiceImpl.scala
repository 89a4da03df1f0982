package backlog.port.adapter.mail

import javax.inject.Inject

import backlog.domain.model.mail.MailService
import backlog.support.Contexts
import com.ozacc.mail.SendMailPro

import scala.concurrent.Future

/**
 * Sends mail through the SendMailPro that DefaultModule.bindMail configures (one shared SMTP sender),
 * blocking on the mail operations context, not on the caller's thread.
 */
class MailServiceImpl @Inject()(contexts: Contexts, sendMailPro: SendMailPro) extends MailService {

  override def send(from: String, to: String, subject: String, text: String): Future[Unit] =
    Future(sendMailPro.send(from, to, subject, text))(contexts.mailOperations)

}
