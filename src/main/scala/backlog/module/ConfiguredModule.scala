package backlog.module

import backlog.domain.model.config.BacklogConfiguration

/**
 * DefaultModule as the program uses it: configured from the settings, with every bind helper invoked
 * and the loaded settings bound.
 */
class ConfiguredModule(configuration: BacklogConfiguration) extends DefaultModule {

  override def configure(): Unit = {
    val mail = configuration.source.getConfig("backlog.mail")
    configure(configuration)
    bindCommon()
    bindWebdav()
    bindFulltext()
    bindSubversion()
    bindGit()
    bindMail(
      smtpHost = mail.getString("smtpHost"),
      messageId = mail.getString("messageId"),
      connectionTimeout = mail.getInt("connectionTimeout"),
      readTimeout = mail.getInt("readTimeout"),
      useS3UserIcon = configuration.source.getBoolean("backlog.s3.userIconEnable")
    )
    bindNulabAccount()
    bindPushNotification()
    bindContexts()
    bindIOContextProvider()
    bind(classOf[BacklogConfiguration]).toInstance(configuration)
  }

}
