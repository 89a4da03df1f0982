/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): links Subversion revisions of the current project (r123) to
 * <space URL>/subversion/PROJECTKEY/rev/123. Without a current project the text stays as written.
 */
package com.nulabinc.backlogmail.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;
import jp.co.nulab.loom.util.HtmlUtils;

public class LinkSvnRevisionFilter extends RegexFilter<Object> {

    public LinkSvnRevisionFilter() {
        super(Pattern.compile("(?<![\\w/.#-])r([1-9][0-9]*)(?![\\w-])"));
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Object prepared) {
        BacklogFilterContext ctx = (BacklogFilterContext) context;
        if (ctx.getCurrentProjectKey() == null) {
            return null;
        }
        return "<a href=\"" + ctx.getBasePath() + "/subversion/" + HtmlUtils.encodePathSegment(ctx.getCurrentProjectKey())
            + "/rev/" + m.group(1) + "\">" + m.group() + "</a>";
    }
}
