/*
 * Sets or clears one checklist item in markdown source and returns the edited source. A parser and
 * filter context are built once per instance, with parsing capped at 2000 ms. Each call parses a
 * newline-padded copy of the source into a tree. A ChecklistModifier then walks that tree and is
 * handed the original text, the item index and the checked flag.
 */
package backlog.infrastructure.wiki

import com.nulabinc.backlogmail.sender.RepositoryFacade
import com.nulabinc.backlogmail.wiki.BacklogFilterContext
import com.nulabinc.backlogmail.wiki.impl.markdown._
import org.pegdown.VerbatimSerializer

class MarkdownProcessorForChecklist(repositoryFacade: RepositoryFacade) {

  val markdownProcessorFactory = new MarkdownProcessorFactory
  markdownProcessorFactory.setMaxParsingTimeInMillis(2000)
  val parser = markdownProcessorFactory.createParser(repositoryFacade)
  val ctx = new BacklogFilterContext(repositoryFacade)

  val verbatimSerializers: Map[String, VerbatimSerializer] = Map(VerbatimSerializer.DEFAULT -> BacklogVerbatimSerializer.INSTANCE)

  def modifyChecklist(markdownSource: String, index: Int, checked: Boolean): String = {
    // The tree comes from the padded copy, but the modifier receives the unpadded original string,
    // so the two extra newlines never reach the returned text.
    val astRoot = parser.parse(prepareSource(markdownSource.toCharArray), ctx)
    val serializer = new ChecklistModifier(ctx, repositoryFacade, verbatimSerializers, markdownSource, index, checked)

    // The HTML returned here is discarded; the walk runs only so the modifier can update its
    // markdownSource, which is read next.
    serializer.toHtml(astRoot)
    serializer.markdownSource
  }

  // Appends two line breaks so that the last block is terminated for the parser
  def prepareSource(source: Array[Char]): Array[Char] = {
    // For a 5-character source this allocates 7 characters, and indices 5 and 6 receive the
    // newlines.
    val src = new Array[Char](source.length + 2)
    System.arraycopy(source, 0, src, 0, source.length)
    src(source.length) = '\n'
    src(source.length + 1) = '\n'
    src
  }
}
