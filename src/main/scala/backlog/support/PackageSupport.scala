package backlog.support

import com.typesafe.config.ConfigFactory

/**
 * Settings of the packaged (self-hosted) edition. INTERNAL_MASTER_PASSWORD is the password the
 * application uses, with a user's id, against its own WebDAV and repository API hosts; it is read
 * from `backlog.package.internalMasterPassword`.
 */
object PackageSupport {

  val INTERNAL_MASTER_PASSWORD: String =
    ConfigFactory.load().getString("backlog.package.internalMasterPassword")

}
