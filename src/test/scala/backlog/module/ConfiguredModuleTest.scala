/*
 * Builds a Guice injector with five backend switches all false, then all true. For each, it checks
 * that every linked binding yields an instance of exactly its target class. It also checks that
 * the switched interfaces get the local-file, in-memory and MySQL implementations when off, or the
 * S3, Redis and Postgres ones when on.
 */
package backlog.module

import backlog.TestServers
import backlog.domain.model.issue.FindIssueQueryRepository
import backlog.domain.model.pullrequest.PullRequestAttachmentFileRepository
import backlog.domain.model.space.SpaceLogoRepository
import backlog.port.adapter.mail.{ IconManagementOnLocalFile, IconManagementOnS3 }
import backlog.port.adapter.persistence._
import com.google.inject.spi.LinkedKeyBinding
import com.google.inject.Injector
import com.nulabinc.backlogmail.arguments.servicewrapper.IconManagement
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ConfiguredModuleTest {

  private def injector(on: Boolean): Injector = {
    // One "backlog.<key> = <on>" line per switch, so all five flip together.
    val switches = Seq("s3.pullRequestAttachmentEnable", "s3.spaceRelationIconEnable", "redis.enable", "usePostgres",
                       "s3.userIconEnable").map(key => s"backlog.$key = $on").mkString("\n")
    TestServers.injectorWith(switches)
  }

  @Test
  def everyKeyResolvesToItsBoundClassForEachSwitch(): Unit = {
    for (on <- Seq(false, true)) {
      val i = injector(on)
      val linked = i.getBindings.asScala.values.collect { case b: LinkedKeyBinding[_] => b }
      // Keeps the loop below from passing on an almost empty set of linked bindings.
      assertTrue(linked.size > 100)
      linked.foreach { b =>
        // getClass must equal the linked type exactly, so a subclass or proxy fails; the key names
        // the binding in the failure message.
        assertEquals(b.getLinkedKey.getTypeLiteral.getRawType, i.getInstance(b.getKey).getClass, b.getKey.toString)
      }
      def bound(c: Class[_]): Class[_] = i.getInstance(c).getClass
      assertEquals(if (on) classOf[PullRequestAttachmentFileRepositoryOnS3] else classOf[PullRequestAttachmentFileRepositoryOnLocalFile],
                   bound(classOf[PullRequestAttachmentFileRepository]))
      assertEquals(if (on) classOf[SpaceLogoRepositoryOnS3] else classOf[SpaceLogoRepositoryOnLocalFile],
                   bound(classOf[SpaceLogoRepository]))
      assertEquals(if (on) classOf[FindIssueQueryRepositoryOnRedis] else classOf[FindIssueQueryRepositoryOnMemory],
                   bound(classOf[FindIssueQueryRepository]))
      assertEquals(if (on) classOf[IconManagementOnS3] else classOf[IconManagementOnLocalFile], bound(classOf[IconManagement]))
      // The DAO is bound to one of two objects, so identity is compared.
      assertSame(if (on) postgres.ProjectActivityNotifyDao else mysql.ProjectActivityNotifyDao,
                 i.getInstance(classOf[dao.ProjectActivityNotifyDao]))
    }
  }
}
