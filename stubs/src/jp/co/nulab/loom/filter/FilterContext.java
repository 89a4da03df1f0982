/*
 * Stand-in for the outside wiki-markup library "loom" (not served by any registry; this is not that
 * library): the type of the per-render context handed to every filter.
 */
package jp.co.nulab.loom.filter;

public interface FilterContext {
}
