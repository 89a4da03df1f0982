/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): renders #image(name) (or its pre-pass form) as an <img>. An http(s) URL
 * is an external image, which gets the external-image CSS class; any other name is an attachment of the
 * entity of the context's AttachmentImageInfo, looked up through the RepositoryFacade. A name that does
 * not resolve (no such attachment, or no owner in the context) stays as written.
 */
package com.nulabinc.backlogmail.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nulabinc.backlogmail.domain.model.issue.Attachment;
import com.nulabinc.backlogmail.domain.model.issue.AttachmentImageInfo;
import com.nulabinc.backlogmail.domain.model.pullreques.PullRequestAttachment;
import com.nulabinc.backlogmail.domain.model.wiki.PageAttachment;
import com.nulabinc.backlogmail.sender.RepositoryFacade;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;
import jp.co.nulab.loom.util.HtmlUtils;

public class AttachmentImageFilter extends RegexFilter<Object> {
    private static final Pattern EXTERNAL = Pattern.compile("(?i)https?://\\S+");

    private final RepositoryFacade repositoryFacade;
    private final String keyword;
    private final String imageCssClass;
    private String externalImageCssClass;

    public AttachmentImageFilter(RepositoryFacade repositoryFacade) {
        this(repositoryFacade, "image", null);
    }

    AttachmentImageFilter(RepositoryFacade repositoryFacade, String keyword, String imageCssClass) {
        super(Pattern.compile("#" + keyword + "(?:\\(([^()\\n<>]+)\\)|\\[([0-9a-f]+)\\])"));
        this.repositoryFacade = repositoryFacade;
        this.keyword = keyword;
        this.imageCssClass = imageCssClass;
    }

    /** The CSS class of external images (none when unset). */
    public void setExternalImageCssClass(String externalImageCssClass) {
        this.externalImageCssClass = externalImageCssClass;
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Object prepared) {
        String written = m.group(1) != null ? m.group(1) : PreAttachmentImageFilter.decode(m.group(2));
        String name = HtmlUtils.unescape(written).trim();
        if (EXTERNAL.matcher(name).matches()) {
            String css = externalImageCssClass != null ? externalImageCssClass : imageCssClass;
            return img(name, "", css);
        }
        String url = attachmentUrl(repositoryFacade, (BacklogFilterContext) context, name);
        return url == null ? "#" + keyword + "(" + written + ")" : img(url, name, imageCssClass);
    }

    private static String img(String src, String alt, String css) {
        return "<img src=\"" + HtmlUtils.escape(src) + "\" alt=\"" + HtmlUtils.escape(alt) + "\""
            + (css == null ? "" : " class=\"" + HtmlUtils.escape(css) + "\"") + " />";
    }

    /**
     * The download URL of the attachment of that name of the context's AttachmentImageInfo, or null
     * when there is no such attachment or no owner.
     */
    public static String attachmentUrl(RepositoryFacade facade, BacklogFilterContext context, String name) {
        AttachmentImageInfo info = context.getAttachmentImageInfo();
        if (info == null) {
            return null;
        }
        String base = info.getBaseUrl() != null ? info.getBaseUrl().replaceAll("/+$", "") : context.getBasePath();
        String path;
        switch (info.getTarget()) {
            case ISSUE: {
                Attachment a = facade.findByIssueIdAndName(info.getOwnerId(), name);
                path = a == null ? null : "/downloadAttachment/" + a.getId();
                break;
            }
            case WIKI: {
                PageAttachment a = facade.findByPageIdAndName(info.getOwnerId(), name);
                path = a == null ? null : "/downloadWikiAttachment/" + a.getId();
                break;
            }
            default: {
                PullRequestAttachment a = facade.findByPullRequestIdAndName(info.getOwnerId(), name);
                path = a == null ? null : "/downloadPullRequestAttachment/" + a.getId();
            }
        }
        return path == null ? null : base + path + "/" + HtmlUtils.encodePathSegment(name);
    }
}
