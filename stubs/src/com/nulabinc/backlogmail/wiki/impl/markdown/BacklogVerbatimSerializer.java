/*
 * Stand-in for the outside mail library's Markdown renderer (not served by any registry; this is not
 * that library), on pegdown 1.6.0: writes code blocks as <pre><code>, with the block's language (if any)
 * as the class of <code>, and the code HTML-escaped.
 */
package com.nulabinc.backlogmail.wiki.impl.markdown;

import org.pegdown.Printer;
import org.pegdown.VerbatimSerializer;
import org.pegdown.ast.VerbatimNode;

import jp.co.nulab.loom.util.HtmlUtils;

public class BacklogVerbatimSerializer implements VerbatimSerializer {
    public static final BacklogVerbatimSerializer INSTANCE = new BacklogVerbatimSerializer();

    public void serialize(VerbatimNode node, Printer printer) {
        printer.println().print("<pre><code");
        if (node.getType() != null && !node.getType().isEmpty()) {
            printer.print(" class=\"").print(HtmlUtils.escape(node.getType())).print("\"");
        }
        printer.print(">").print(HtmlUtils.escape(node.getText())).print("</code></pre>");
    }
}
