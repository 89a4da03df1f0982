package backlog.infrastructure.wiki

import com.nulabinc.backlogmail.sender.RepositoryFacade
import com.nulabinc.backlogmail.wiki.BacklogFilterContext
import com.nulabinc.backlogmail.wiki.impl.markdown.MarkdownToHtmlSerializer
import org.pegdown.VerbatimSerializer
import org.pegdown.ast.ListItemNode
import org.pegdown.ast.SuperNode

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

  // Sets the check mark of the checklist item at `index` in the markdown source. Only the item's own
  // text (its first child) is read first; its nested lists are visited after the item is numbered.
  override def visit(node: ListItemNode): Unit = {
    val text = printChildrenToString(new SuperNode(node.getChildren.subList(0, 1)))
    if (text.startsWith("[ ] ") || text.startsWith("[x] ")) {
      if (index == checklistCurrentIndex) {
        val chars = markdownSource.toCharArray
        // Replaces one character in place, so the source length and other offsets stay unchanged.
        chars(node.getStartIndex + 1) = if (checked) 'x' else ' '
        markdownSource = new String(chars)
      }
      checklistCurrentIndex += 1
      visitChildrenSkipFirst(node)
    } else {
      // Non-checklist items still render as ordinary list items.
      printer.println()
      printTag(node, "li")
    }
  }

}
