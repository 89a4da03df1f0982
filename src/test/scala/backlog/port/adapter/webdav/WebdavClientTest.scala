/*
 * Drives the WebDAV client against a live host. Each test gets a fresh project folder in
 * BeforeEach and removes it in AfterEach. The tests write, read, list, move and delete files and
 * folders, and check which calls are refused and with which exception message. Reads go through
 * outputFile and always close the stream, and refused checks both the exception class and the
 * exact message.
 */
package backlog.port.adapter.webdav

import java.io.File
import java.nio.file.Files

import backlog.TestServers
import backlog.port.adapter.ClientFixtures._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api._

import scala.io.Source
import scala.reflect.ClassTag

/** Shared files on the WebDAV host (Apache httpd with mod_dav on 127.0.0.1, see stubs/httpd). */
class WebdavClientTest {

  private val client = TestServers.instance[WebdavClient]
  /**
   * JUnit builds a new instance for each test method, so this runs once per test.
   */
  private val p = project()

  private def file(text: String): File = {
    val f = File.createTempFile("dav", ".txt")
    // The temp file is deleted when the JVM exits, so uploads leave no files behind.
    f.deleteOnExit()
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f
  }

  private def read(dir: String, name: String): Option[String] =
    // Returns None when the file is absent, as the tests expect. The stream is closed even if
    // decoding fails.
    client.outputFile(space, p, user, dir, name).map(in => try Source.fromInputStream(in, "UTF-8").mkString finally in.close())

  private def isDir(path: String) = client.isDirectory(space, p, user, path)

  /**
   * The ClassTag supplies the exception class at runtime. assertThrows fails unless the call
   * throws that class, and the returned exception's message must match exactly.
   */
  private def refused[E <: Exception](message: String)(call: => Any)(implicit e: ClassTag[E]): Unit =
    assertEquals(message, assertThrows(e.runtimeClass.asInstanceOf[Class[E]], new function.Executable {
      def execute(): Unit = call
    }).getMessage)

  @BeforeEach def createProjectFolder(): Unit = assertEquals(201, client.createDAV(space, licence(), p, user))

  /**
   * The delete is not asserted, because a test may already have moved or deleted the folder, and
   * then the delete gives 404.
   */
  @AfterEach def deleteProjectFolder(): Unit = client.deleteDAV(space, licence(), p, user)

  @Test def projectFolderIsMovedAndDeleted(): Unit = {
    val moved = p.copy(projectKey = p.projectKey + "M")
    assertTrue(isDir("/"))
    assertEquals(200, client.moveDAV(space, licence(), p, moved, user))
    // After the move, the old key holds no folder.
    assertFalse(isDir("/"))
    assertTrue(client.isDirectory(space, moved, user, "/"))
    assertEquals(200, client.deleteDAV(space, licence(), moved, user))
    assertFalse(client.isDirectory(space, moved, user, "/"))
    assertEquals(404, client.deleteDAV(space, licence(), moved, user))
  }

  @Test def filesAndFoldersAreWrittenReadListedMovedAndDeleted(): Unit = {
    client.createDir(space, p, user, "/", "docs")
    client.createFile(space, p, user, "/docs/", "a.txt", file("first"))
    // Writing to an existing name overwrites the file, so the second content wins.
    client.createFile(space, p, user, "/docs/", "a.txt", file("second"))
    assertEquals(Some("second"), read("/docs/", "a.txt"))
    val listed = TestServers.instance[WebdavResourceClient].createWebdavResource(space, p, user, "/docs/").get
    // The resource is closed even if listing fails.
    assertEquals(List("a.txt"), try listed.list().toList finally listed.close())
    assertTrue(isDir("/docs"))
    // A file path does not count as a directory.
    assertFalse(isDir("/docs/a.txt"))

    client.moveFile(space, p, user, "/docs/", "a.txt", "/", "b.txt")
    client.moveDir(space, p, user, "/", "docs", "/", "papers")
    assertEquals((None, Some("second")), (read("/docs/", "a.txt"), read("/", "b.txt")))
    assertEquals((false, true), (isDir("/docs"), isDir("/papers")))

    client.deleteFile(space, p, user, "/", "b.txt", null)
    client.deleteDir(space, p, user, "/", "papers")
    assertEquals((None, false), (read("/", "b.txt"), isDir("/papers")))
  }

  @Test def takenNamesMissingOrLockedFilesAndPathsOutsideTheProjectAreRefused(): Unit = {
    Seq("docs", "old").foreach(client.createDir(space, p, user, "/", _))
    Seq("a.txt", "b.txt").foreach(name => client.createFile(space, p, user, "/", name, file(name)))
    refused[IllegalArgumentException]("The folder exists in the same name.")(client.createDir(space, p, user, "/", "docs"))
    // Moving onto an existing file is refused rather than overwriting it.
    refused[IllegalStateException]("Already Exists File.")(client.moveFile(space, p, user, "/", "a.txt", "/", "b.txt"))
    refused[IllegalStateException]("Already Exists folder.")(client.moveDir(space, p, user, "/", "old", "/", "docs"))

    refused[IllegalArgumentException]("Such file is not exist.")(client.deleteFile(space, p, user, "/", "c.txt", null))
    // deleteFile refuses a folder name, just as deleteDir refuses a file.
    refused[IllegalArgumentException]("Such file is not exist.")(client.deleteFile(space, p, user, "/", "docs", null))
    refused[IllegalArgumentException]("Such folder is not exist.")(client.deleteDir(space, p, user, "/", "a.txt"))
    // The refused calls left nothing behind.
    assertEquals((None, false), (read("/", "c.txt"), isDir("/c")))

    // A second user, named other, takes a lock on a.txt.
    val other = TestServers.instance[WebdavResourceClient].createWebdavResource(space, p, user.copy(userId = "other"), "/a.txt").get
    assertTrue(other.lockMethod())
    // A lock held by another user blocks the deletion.
    refused[IllegalStateException]("Such file is locked by another user.")(client.deleteFile(space, p, user, "/", "a.txt", null))
    other.close()

    // Paths that climb out of the project with .., written with slashes or backslashes, are
    // refused.
    refused[IllegalArgumentException]("Invalid path.")(client.createFile(space, p, user, "/../", "x.txt", file("x")))
    refused[IllegalArgumentException]("Invalid path.")(read("/docs\\..\\..\\", "a.txt"))
  }
}
