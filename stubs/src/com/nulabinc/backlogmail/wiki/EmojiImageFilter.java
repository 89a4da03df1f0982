/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): replaces emoji codes (:name:, the name of lower-case letters, digits,
 * _, + or -) with their images (images/emoji/<name>.png among the assets).
 */
package com.nulabinc.backlogmail.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;
import jp.co.nulab.loom.util.HtmlUtils;

public class EmojiImageFilter extends RegexFilter<Object> {

    public EmojiImageFilter() {
        super(Pattern.compile("(?<![\\w:]):([a-z0-9_+-]+):(?![\\w:])"));
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Object prepared) {
        String src = ((BacklogFilterContext) context).assetUrl("images/emoji/" + HtmlUtils.encodePathSegment(m.group(1)) + ".png");
        return "<img src=\"" + src + "\" alt=\"" + m.group() + "\" class=\"loom-emoji\" />";
    }
}
