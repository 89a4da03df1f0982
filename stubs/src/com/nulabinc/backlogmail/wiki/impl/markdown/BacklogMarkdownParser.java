/*
 * Stand-in for the outside mail library's Markdown renderer (not served by any registry; this is not
 * that library), on pegdown 1.6.0: the parser that MarkdownProcessorFactory makes.
 */
package com.nulabinc.backlogmail.wiki.impl.markdown;

import org.pegdown.Parser;
import org.pegdown.ast.RootNode;

import com.nulabinc.backlogmail.wiki.BacklogFilterContext;

public class BacklogMarkdownParser {
    private final Parser parser;

    BacklogMarkdownParser(Parser parser) {
        this.parser = parser;
    }

    /**
     * The syntax tree of a source that ends with a blank line (references in it are resolved later,
     * by the serializer, through the same context).
     */
    public RootNode parse(char[] source, BacklogFilterContext context) {
        return parser.parse(source);
    }
}
