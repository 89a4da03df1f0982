package backlog.domain.model.config

/**
 * Where the static assets used in rendered texts and mails are served from.
 */
case class MailConfiguration(cdnUrl: String, cdnDir: String)
