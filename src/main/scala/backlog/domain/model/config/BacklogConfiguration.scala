/*
 * Builds the application's settings from Typesafe Config. load reads the default configuration
 * sources, and apply takes the backlog block and fills the nested S3, indexing, git, mail and
 * account-service settings from fixed keys. The case class also keeps the whole Config as source
 * and offers a lookup for class-path resources. A missing or mistyped key makes construction fail
 * with a ConfigException, so an instance is either fully populated or not built at all.
 */
package backlog.domain.model.config

import java.net.URL

import com.typesafe.config.{ Config, ConfigFactory }

/**
 * The application's settings. `source` is the whole configuration they were read from; contextPath
 * is the web application's path without slashes (None when served at the root).
 */
case class BacklogConfiguration(domain: String,
                                contextPath: Option[String],
                                pushUrl: String,
                                imageHome: String,
                                projectIconDir: String,
                                pullRequestAttachmentDir: String,
                                im4javaToolPath: String,
                                isTest: Boolean,
                                redisEnable: Boolean,
                                usePostgres: Boolean,
                                defaultTextFormattingRule: TextFormattingRule,
                                s3: S3Configuration,
                                indexing: IndexingConfiguration,
                                git: GitConfiguration,
                                mail: MailConfiguration,
                                nulabAccount: NulabAccountConfiguration,
                                source: Config) {

  /**
   * A file bundled with the application (on the class path), e.g. "public/images/logo_mark.png".
   */
  def resource(path: String): Option[URL] =
    // Prefers the thread's context class loader, which may be null, and otherwise uses this
    // class's loader. ClassLoader.getResource returns null for a missing path, and the outer
    // Option turns that into None, so a missing file yields None rather than an exception.
    Option(Option(Thread.currentThread.getContextClassLoader).getOrElse(getClass.getClassLoader).getResource(path))

}

/**
 * The companion offers two ways to build the settings: load from the default sources, or apply to
 * a given Config.
 */
object BacklogConfiguration {

  /**
   * Reads application.conf (and reference.conf) from the class path; system properties override
   * its values.
   */
  def load(): BacklogConfiguration = apply(ConfigFactory.load())

  /**
   * Reads the settings under `backlog` of the given configuration.
   */
  def apply(config: Config): BacklogConfiguration = {
    // Every key below is read relative to this block; a Config without a backlog path fails here
    // with ConfigException.Missing.
    val c = config.getConfig("backlog")
    // Each getString, getBoolean, getInt, getDouble and getLong call throws ConfigException when
    // its key is missing or has the wrong type. contextPath strips one slash from each end and
    // drops an empty result: "/app/" gives Some("app"), "/" and "" give None, and "//app" keeps
    // one slash as "/app". An unknown defaultTextFormattingRule throws IllegalArgumentException.
    // source keeps the whole Config, not only the backlog block.
    BacklogConfiguration(
      domain = c.getString("domain"),
      contextPath = Some(c.getString("contextPath").stripPrefix("/").stripSuffix("/")).filter(_.nonEmpty),
      pushUrl = c.getString("pushUrl"),
      imageHome = c.getString("imageHome"),
      projectIconDir = c.getString("projectIconDir"),
      pullRequestAttachmentDir = c.getString("pullRequestAttachmentDir"),
      im4javaToolPath = c.getString("im4javaToolPath"),
      isTest = c.getBoolean("isTest"),
      redisEnable = c.getBoolean("redis.enable"),
      usePostgres = c.getBoolean("usePostgres"),
      defaultTextFormattingRule = TextFormattingRule(c.getString("defaultTextFormattingRule")),
      s3 = S3Configuration(
        endpoint = c.getString("s3.endpoint"),
        publicBucketName = c.getString("s3.publicBucketName"),
        privateBucketName = c.getString("s3.privateBucketName"),
        cdnRoot = c.getString("s3.cdnRoot"),
        cdnIconUrl = c.getString("s3.cdnIconUrl"),
        pullRequestAttachmentEnable = c.getBoolean("s3.pullRequestAttachmentEnable"),
        spaceRelationIconEnable = c.getBoolean("s3.spaceRelationIconEnable")
      ),
      indexing = IndexingConfiguration(
        solrHost = c.getString("indexing.solrHost"),
        luceneIndexHome = c.getString("indexing.luceneIndexHome"),
        expirationTimeSeconds = c.getDouble("indexing.expirationTimeSeconds"),
        optimizePeriodSec = c.getLong("indexing.optimizePeriodSec")
      ),
      git = GitConfiguration(
        host = c.getString("git.host"),
        rpcPort = c.getInt("git.rpcPort")
      ),
      mail = MailConfiguration(
        cdnUrl = c.getString("mail.cdnUrl"),
        cdnDir = c.getString("mail.cdnDir")
      ),
      nulabAccount = NulabAccountConfiguration(
        apiUrl = c.getString("nulabAccount.apiUrl"),
        statusUrl = c.getString("nulabAccount.statusUrl"),
        apiCredentialsUsername = c.getString("nulabAccount.apiCredentialsUsername"),
        apiCredentialsPassword = c.getString("nulabAccount.apiCredentialsPassword"),
        oauthSigninUrl = c.getString("nulabAccount.oauthSigninUrl"),
        oauthTokenUrl = c.getString("nulabAccount.oauthTokenUrl"),
        callbackPath = c.getString("nulabAccount.callbackPath"),
        clientIdFormat = c.getString("nulabAccount.clientIdFormat")
      ),
      source = config
    )
  }

}
