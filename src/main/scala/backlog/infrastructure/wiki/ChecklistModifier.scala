package backlog.infrastructure.wiki

import com.nulabinc.backlogmail.sender.RepositoryFacade
import com.nulabinc.backlogmail.wiki.BacklogFilterContext
import com.nulabinc.backlogmail.wiki.impl.markdown.MarkdownToHtmlSerializer
import org.pegdown.VerbatimSerializer
import org.pegdown.ast.ListItemNode

import scala.collection.JavaConverters._

class ChecklistModifier(
  ctx: BacklogFilterContext,
  repositoryFacade: RepositoryFacade,
  verbatimSerializers: Map[String, VerbatimSerializer],
  var markdownSource: String,
  index: Int,
  checked: Boolean
) extends MarkdownToHtmlSerializer(ctx, verbatimSerializers.asJava, repositoryFacade) {

  /**
   * Counts only checklist items in visit order, so `index` is zero-based among checklist items,
   * not all list items.
   */
  var checklistCurrentIndex = 0

  // Sets the check mark of the checklist item at `index` in the markdown source
  override def visit(node: ListItemNode): Unit = {
    val text = printChildrenToString(node)
    if (text.startsWith("[ ] ") || text.startsWith("[x] ")) {
      if (index == checklistCurrentIndex) {
        val chars = markdownSource.toCharArray
        // Replaces one character in place, so the source length and other offsets stay unchanged.
        chars(node.getStartIndex + 1) = if (checked) 'x' else ' '
        markdownSource = new String(chars)
      }
      checklistCurrentIndex += 1
    } else {
      // Non-checklist items still render as ordinary list items.
      printer.println()
      printTag(node, "li")
    }
  }

}
