/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): replaces the emoticons :) :( ;) :D :P, standing between blanks, with
 * their images (images/emoticon/<name>.png among the assets).
 */
package com.nulabinc.backlogmail.wiki;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;

public class EmoticonImageFilter extends RegexFilter<Object> {
    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static {
        NAMES.put(":)", "smile");
        NAMES.put(":(", "sad");
        NAMES.put(";)", "wink");
        NAMES.put(":D", "laugh");
        NAMES.put(":P", "tongue");
    }

    public EmoticonImageFilter() {
        super(Pattern.compile("(?<!\\S)(:\\)|:\\(|;\\)|:D|:P)(?!\\S)"));
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Object prepared) {
        String src = ((BacklogFilterContext) context).assetUrl("images/emoticon/" + NAMES.get(m.group(1)) + ".png");
        return "<img src=\"" + src + "\" alt=\"" + m.group(1) + "\" class=\"loom-emoticon\" />";
    }
}
