/*
 * Stand-in for the outside wiki-markup library "loom" (not served by any registry; this is not that
 * library): a filter replacing the matches of a pattern, only in text outside HTML tags and outside the
 * <a>, <code> and <pre> elements that earlier stages produced.
 */
package jp.co.nulab.loom.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @param <S> what a render looks up once, on its first match (see prepare)
 */
public abstract class RegexFilter<S> implements Filter {
    private static final Pattern SKIPPED =
        Pattern.compile("(?is)<(a|code|pre)\\b[^<>]*>.*?</\\1\\s*>|<[a-z/!][^<>]*>");

    private final Pattern pattern;

    protected RegexFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    /** Looks up what the replacements of one render need; called once, only if the text has a match. */
    protected S prepare(FilterContext context) {
        return null;
    }

    /** The replacement of one match, or null to keep the match as it is. */
    protected abstract String replacement(Matcher match, FilterContext context, S prepared);

    public CharSequence render(CharSequence text, FilterContext context) {
        String s = text.toString();
        StringBuilder out = new StringBuilder(s.length());
        Render render = new Render(context);
        Matcher skipped = SKIPPED.matcher(s);
        int pos = 0;
        while (skipped.find()) {
            render.replaceIn(s.substring(pos, skipped.start()), out);
            out.append(skipped.group());
            pos = skipped.end();
        }
        render.replaceIn(s.substring(pos), out);
        return out.toString();
    }

    private final class Render {
        private final FilterContext context;
        private boolean prepared;
        private S state;

        Render(FilterContext context) {
            this.context = context;
        }

        void replaceIn(String plain, StringBuilder out) {
            Matcher m = pattern.matcher(plain);
            int pos = 0;
            while (m.find()) {
                if (!prepared) {
                    state = prepare(context);
                    prepared = true;
                }
                String r = replacement(m, context, state);
                out.append(plain, pos, m.start()).append(r == null ? m.group() : r);
                pos = m.end();
            }
            out.append(plain, pos, plain.length());
        }
    }
}
