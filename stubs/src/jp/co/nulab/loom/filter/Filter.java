/*
 * Stand-in for the outside wiki-markup library "loom" (not served by any registry; this is not that
 * library): one stage of a markup pipeline, rendering one kind of markup in a text (which may already
 * hold HTML from earlier stages).
 */
package jp.co.nulab.loom.filter;

public interface Filter {
    CharSequence render(CharSequence text, FilterContext context);
}
