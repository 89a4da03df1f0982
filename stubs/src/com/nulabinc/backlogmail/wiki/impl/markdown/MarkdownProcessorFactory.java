/*
 * Stand-in for the outside mail library's Markdown renderer (not served by any registry; this is not
 * that library), on pegdown 1.6.0: makes the Markdown parsers (pegdown with tables, fenced code blocks and
 * strikethrough; without pegdown's task-list items, so checklist items stay plain list items).
 */
package com.nulabinc.backlogmail.wiki.impl.markdown;

import org.parboiled.Parboiled;
import org.pegdown.Extensions;
import org.pegdown.Parser;
import org.pegdown.PegDownProcessor;

import com.nulabinc.backlogmail.sender.RepositoryFacade;

public class MarkdownProcessorFactory {
    private static final int OPTIONS = Extensions.TABLES | Extensions.FENCED_CODE_BLOCKS | Extensions.STRIKETHROUGH;

    private long maxParsingTimeInMillis = PegDownProcessor.DEFAULT_MAX_PARSING_TIME;

    /** Parsing longer than this fails with pegdown's ParsingTimeoutException. */
    public void setMaxParsingTimeInMillis(long maxParsingTimeInMillis) {
        this.maxParsingTimeInMillis = maxParsingTimeInMillis;
    }

    /** A new parser (not thread-safe: one per thread or render). */
    public BacklogMarkdownParser createParser(RepositoryFacade repositoryFacade) {
        Parser parser = Parboiled.createParser(Parser.class, OPTIONS, maxParsingTimeInMillis,
            Parser.DefaultParseRunnerProvider);
        return new BacklogMarkdownParser(parser);
    }
}
