/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): links git commits of the current project's repositories, written
 * repository@commit (7 to 40 lower-case hex digits), to <space URL>/git/PROJECTKEY/repository/commit/commit.
 * Without a current project the text stays as written.
 */
package com.nulabinc.backlogmail.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;
import jp.co.nulab.loom.util.HtmlUtils;

public class LinkGitRevisionFilter extends RegexFilter<Object> {

    public LinkGitRevisionFilter() {
        super(Pattern.compile("(?<![\\w/.@-])([A-Za-z0-9_][A-Za-z0-9_.-]*)@([0-9a-f]{7,40})(?![\\w.@-])"));
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Object prepared) {
        BacklogFilterContext ctx = (BacklogFilterContext) context;
        if (ctx.getCurrentProjectKey() == null) {
            return null;
        }
        return "<a href=\"" + ctx.getBasePath() + "/git/" + HtmlUtils.encodePathSegment(ctx.getCurrentProjectKey()) + "/"
            + HtmlUtils.encodePathSegment(m.group(1)) + "/commit/" + m.group(2) + "\">" + m.group() + "</a>";
    }
}
