package backlog.domain.model.mail

/** Sends the application's mail; implemented in the mail adapter. */
trait MailService
