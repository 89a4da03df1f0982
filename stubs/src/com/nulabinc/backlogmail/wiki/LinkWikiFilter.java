/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): links wiki page references [[Page name]] to the page of that name of the
 * current project, <space URL>/wiki/PROJECTKEY/Page%20name. A name that is no page of the project gets
 * the CSS class loom-missing-link. Without a current project the text stays as written.
 */
package com.nulabinc.backlogmail.wiki;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nulabinc.backlogmail.sender.RepositoryFacade;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;
import jp.co.nulab.loom.util.HtmlUtils;

public class LinkWikiFilter extends RegexFilter<Set<String>> {
    private final RepositoryFacade repositoryFacade;

    public LinkWikiFilter(RepositoryFacade repositoryFacade) {
        super(Pattern.compile("\\[\\[([^\\[\\]\\n<>]+)\\]\\]"));
        this.repositoryFacade = repositoryFacade;
    }

    @Override
    protected Set<String> prepare(FilterContext context) {
        Integer projectId = ((BacklogFilterContext) context).getCurrentProjectId();
        return projectId == null ? null : new HashSet<String>(repositoryFacade.getPageNamesByProjectId(projectId));
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Set<String> pageNames) {
        BacklogFilterContext ctx = (BacklogFilterContext) context;
        if (pageNames == null || ctx.getCurrentProjectKey() == null) {
            return null;
        }
        String name = HtmlUtils.unescape(m.group(1)).trim();
        return "<a href=\"" + ctx.getBasePath() + "/wiki/" + HtmlUtils.encodePathSegment(ctx.getCurrentProjectKey()) + "/"
            + HtmlUtils.encodePathSegment(name) + "\"" + (pageNames.contains(name) ? "" : " class=\"loom-missing-link\"")
            + ">" + HtmlUtils.escape(name) + "</a>";
    }
}
