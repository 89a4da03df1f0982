/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): renders a text to HTML in its formatting rule.
 * - "markdown": Markdown (pegdown, see impl.markdown), then the issue, wiki page, Subversion and git
 *   revision link filters and the emoticon and emoji filters over the text of the result.
 * - any other rule (the wiki notation): the text HTML-escaped, then the filter chain (attachment images,
 *   links, emoticons, emoji), checklist items as check boxes when enabled, and line breaks as <br />.
 */
package com.nulabinc.backlogmail.wiki;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pegdown.ParsingTimeoutException;
import org.pegdown.VerbatimSerializer;
import org.pegdown.ast.RootNode;

import com.nulabinc.backlogmail.domain.model.issue.AttachmentImageInfo;
import com.nulabinc.backlogmail.sender.AssetSupport;
import com.nulabinc.backlogmail.sender.RepositoryFacade;
import com.nulabinc.backlogmail.wiki.impl.markdown.BacklogVerbatimSerializer;
import com.nulabinc.backlogmail.wiki.impl.markdown.MarkdownProcessorFactory;
import com.nulabinc.backlogmail.wiki.impl.markdown.MarkdownToHtmlSerializer;

import jp.co.nulab.loom.filter.Filter;
import jp.co.nulab.loom.util.HtmlUtils;
import jp.co.nulab.loom.util.StringUtils;

public class TextRenderingService {
    private static final Pattern CHECKLIST_ITEM = Pattern.compile("(?m)^(?:-{1,10}|\\+{1,10}) \\[([ x])\\] ");

    private final RepositoryFacade repositoryFacade;
    private final AssetSupport assetSupport;
    private final MarkdownProcessorFactory markdownProcessorFactory = new MarkdownProcessorFactory();
    private final List<Filter> wikiNotationFilters;
    private final List<Filter> markdownFilters;

    public TextRenderingService(RepositoryFacade repositoryFacade, AssetSupport assetSupport) {
        this.repositoryFacade = repositoryFacade;
        this.assetSupport = assetSupport;
        AttachmentImageFilter attachmentImageFilter = new AttachmentImageFilter(repositoryFacade);
        attachmentImageFilter.setExternalImageCssClass("loom-external-image");
        this.wikiNotationFilters = Arrays.<Filter>asList(
            new PreAttachmentImageFilter(),
            new LinkIssueFilter(repositoryFacade),
            new LinkWikiFilter(repositoryFacade),
            new LinkSvnRevisionFilter(),
            new LinkGitRevisionFilter(),
            attachmentImageFilter,
            new AttachmentImageSmallFilter(repositoryFacade),
            new EmoticonImageFilter(),
            new EmojiImageFilter());
        this.markdownFilters = Arrays.<Filter>asList(
            new LinkIssueFilter(repositoryFacade),
            new LinkWikiFilter(repositoryFacade),
            new LinkSvnRevisionFilter(),
            new LinkGitRevisionFilter(),
            new EmoticonImageFilter(),
            new EmojiImageFilter());
    }

    /** Renders without an owner of inline attachment images. */
    public String render(String formattingRuleKey, String raw, int spaceId, String baseUrl, Integer projectId,
                         String projectKey, boolean checklistEnabled) {
        return render(formattingRuleKey, raw, spaceId, baseUrl, projectId, projectKey, checklistEnabled, null);
    }

    /**
     * @param projectId  the current project, or null (then its key is null too)
     * @param imgInfo    whose attachments inline images refer to, or null
     */
    public String render(String formattingRuleKey, String raw, int spaceId, String baseUrl, Integer projectId,
                         String projectKey, boolean checklistEnabled, AttachmentImageInfo imgInfo) {
        BacklogFilterContext ctx = new BacklogFilterContext(repositoryFacade);
        ctx.setSpaceId(spaceId);
        ctx.setBasePath(baseUrl);
        if (projectId != null) {
            ctx.setCurrentProjectId(projectId);
        }
        ctx.setCurrentProjectKey(projectKey);
        ctx.setAttachmentImageInfo(imgInfo);
        ctx.setAssetSupport(assetSupport);
        ctx.setChecklistEnabled(checklistEnabled);
        String text = raw == null ? "" : StringUtils.normalizeNewlines(raw);
        if ("markdown".equalsIgnoreCase(formattingRuleKey)) {
            try {
                return applyFilters(markdownFilters, markdownToHtml(text, ctx), ctx).trim();
            } catch (ParsingTimeoutException e) {
                return lineBreaks(HtmlUtils.escape(text));
            }
        }
        String html = applyFilters(wikiNotationFilters, HtmlUtils.escape(text), ctx);
        return lineBreaks(checklistEnabled ? checklistItems(html) : html);
    }

    private String markdownToHtml(String text, BacklogFilterContext ctx) {
        RootNode root = markdownProcessorFactory.createParser(repositoryFacade).parse((text + "\n\n").toCharArray(), ctx);
        return new MarkdownToHtmlSerializer(ctx,
            Collections.<String, VerbatimSerializer>singletonMap(VerbatimSerializer.DEFAULT, BacklogVerbatimSerializer.INSTANCE),
            repositoryFacade).toHtml(root);
    }

    private static String applyFilters(List<Filter> filters, String text, BacklogFilterContext ctx) {
        CharSequence out = text;
        for (Filter f : filters) {
            out = f.render(out, ctx);
        }
        return out.toString();
    }

    /** A checklist line's marker and box ("- [x] ") become a check box. */
    private static String checklistItems(String html) {
        Matcher m = CHECKLIST_ITEM.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, "<input type=\"checkbox\" disabled=\"disabled\""
                + ("x".equals(m.group(1)) ? " checked=\"checked\"" : "") + " /> ");
        }
        return m.appendTail(out).toString();
    }

    private static String lineBreaks(String html) {
        return html.replace("\n", "<br />\n");
    }
}
