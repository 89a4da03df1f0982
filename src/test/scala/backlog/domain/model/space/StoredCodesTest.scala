package backlog.domain.model.space

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

/** Roles, languages and disk usage types are stored as codes; the records read them back through apply. */
class StoredCodesTest {

  private def rejected(code: => Any): Unit =
    assertThrows(classOf[IllegalArgumentException], new Executable { def execute(): Unit = code })

  @Test
  def everyStoredCodeReadsBackAsTheSameValue(): Unit = {
    assertEquals((1 to 6).toList, Role.all.map(_.value))
    Role.all.foreach(r => assertSame(r, Role(r.value)))
    Language.all.foreach(l => assertSame(l, Language(l.value)))
    DiskUsageType.all.foreach(t => assertSame(t, DiskUsageType(t.id)))
    assertSame(Language.Japanese, Language("ja"))
  }

  @Test
  def unknownCodesAreRejectedExceptBySnapshotLanguageExtraction(): Unit = {
    rejected(Role(0))
    rejected(Language("xx"))
    rejected(DiskUsageType(7))
    // Activity snapshots keep an unknown language as None instead of failing.
    assertEquals(None, Language.extract("xx"))
    assertEquals(Some(Language.English), Language.extract("en"))
  }
}
