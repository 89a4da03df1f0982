/*
 * Stand-in for the outside mail library's Markdown renderer (not served by any registry; this is not
 * that library), on pegdown 1.6.0: turns the syntax tree into HTML. Raw HTML in the source is escaped;
 * an image whose URL is a file name (![alt](name.png)) shows the attachment of that name of the context's
 * AttachmentImageInfo; when the context enables checklists, a list item starting with "[ ] " or "[x] "
 * renders as a check box.
 */
package com.nulabinc.backlogmail.wiki.impl.markdown;

import java.util.Map;

import org.pegdown.LinkRenderer;
import org.pegdown.VerbatimSerializer;
import org.pegdown.ast.ExpImageNode;
import org.pegdown.ast.HtmlBlockNode;
import org.pegdown.ast.InlineHtmlNode;
import org.pegdown.ast.ListItemNode;
import org.pegdown.ToHtmlSerializer;

import com.nulabinc.backlogmail.sender.RepositoryFacade;
import com.nulabinc.backlogmail.wiki.AttachmentImageFilter;
import com.nulabinc.backlogmail.wiki.BacklogFilterContext;

import jp.co.nulab.loom.util.HtmlUtils;

public class MarkdownToHtmlSerializer extends ToHtmlSerializer {
    private final BacklogFilterContext filterContext;

    public MarkdownToHtmlSerializer(BacklogFilterContext context, Map<String, VerbatimSerializer> verbatimSerializers,
                                    RepositoryFacade repositoryFacade) {
        super(new AttachmentLinkRenderer(context, repositoryFacade), verbatimSerializers);
        this.filterContext = context;
    }

    @Override
    public void visit(ListItemNode node) {
        if (filterContext.isChecklistEnabled()) {
            String text = printChildrenToString(node);
            if (text.startsWith("[ ] ") || text.startsWith("[x] ")) {
                printer.println().print("<li class=\"checklist\"><input type=\"checkbox\" disabled=\"disabled\"")
                    .print(text.charAt(1) == 'x' ? " checked=\"checked\"" : "").print(" />")
                    .print(text.substring(3)).print("</li>");
                return;
            }
        }
        super.visit(node);
    }

    @Override
    public void visit(HtmlBlockNode node) {
        printer.println().print("<p>").print(HtmlUtils.escape(node.getText())).print("</p>");
    }

    @Override
    public void visit(InlineHtmlNode node) {
        printer.print(HtmlUtils.escape(node.getText()));
    }

    /** Resolves image URLs that are attachment names; everything else as pegdown does. */
    private static final class AttachmentLinkRenderer extends LinkRenderer {
        private final BacklogFilterContext context;
        private final RepositoryFacade repositoryFacade;

        AttachmentLinkRenderer(BacklogFilterContext context, RepositoryFacade repositoryFacade) {
            this.context = context;
            this.repositoryFacade = repositoryFacade;
        }

        @Override
        public Rendering render(ExpImageNode node, String text) {
            Rendering rendering = super.render(node, text);
            if (node.url.contains(":") || node.url.startsWith("/")) {
                return rendering;
            }
            String url = AttachmentImageFilter.attachmentUrl(repositoryFacade, context, node.url);
            if (url == null) {
                return rendering;
            }
            Rendering attachment = new Rendering(url, text);
            for (Attribute a : rendering.attributes) {
                attachment = attachment.withAttribute(a);
            }
            return attachment;
        }
    }
}
