/*
 * Checks DAOs directly against the database. A mail posting rule is created, renamed and found; a
 * log entry and the raw mail source are attached to it; then all three are destroyed. Shared file
 * update rows are created one at a time and in a batch, then removed.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

import backlog.TestServers.{ io, unique }
import backlog.port.adapter.persistence.record.JobSharedFileUpdatedRecord
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The DAOs that no repository calls yet: mails posted as issues, and shared file updates waiting for a job. */
class PostedMailAndFileUpdateDaosTest {

  private val now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS)

  @Test def postedMailIsLoggedWithItsRuleAndSource(): Unit = {
    // The project id comes from unique(), so the rows cannot clash with those of other tests.
    val rule = IssuePostMailRuleDao.create(unique(), "rule", "in@example.com", "<auto/>", "<filter/>", None, now, None, now)
    IssuePostMailRuleDao.save(rule.copy(ruleName = "renamed"))
    assertEquals(Some(rule.copy(ruleName = "renamed")), IssuePostMailRuleDao.find(rule.id))
    val log = IssuePostMailLogDao.create(errors = Some("none"), projectId = Some(rule.projectId), issuePostMailRuleId = Some(rule.id),
      subject = Some("subject"), created = now)
    assertEquals(Some(log), IssuePostMailLogDao.find(log.id))
    val source = IssuePostMailSourceDao.create(log.id, "raw mail".getBytes("UTF-8"), Some("UTF-8"), now)
    // The mail is stored as bytes together with its charset, so decoding with that charset gives
    // back the original text.
    assertEquals(("raw mail", Some("UTF-8")), IssuePostMailSourceDao.find(source.id).map(s => (new String(s.mailSource, "UTF-8"), s.charset)).get)
    // The rows are destroyed in reverse order of creation, the source and log before the rule they
    // point to.
    IssuePostMailSourceDao.destroy(source); IssuePostMailLogDao.destroy(log); IssuePostMailRuleDao.destroy(rule)
    assertEquals((None, None, None), (IssuePostMailSourceDao.find(source.id), IssuePostMailLogDao.find(log.id), IssuePostMailRuleDao.find(rule.id)))
  }

  @Test def sharedFileUpdatesAreStoredOneByOneAndInBatches(): Unit = {
    val file = unique()
    val one = JobSharedFileUpdatedDao.create(file, 1, now)
    assertEquals(Some(one), JobSharedFileUpdatedDao.find(one.id))
    // Each record is passed with id 0, and batchInsert is expected to report one affected row per
    // record.
    assertEquals(Seq(1, 1), JobSharedFileUpdatedDao.batchInsert(Seq(2, 3).map(t => JobSharedFileUpdatedRecord(0L, file, t.toShort, now))))
    JobSharedFileUpdatedDao.destroy(one)
    assertEquals(None, JobSharedFileUpdatedDao.find(one.id))
  }
}
