/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): links issue keys (PROJECTKEY-123) whose project key is a project of the
 * context's space, to <space URL>/issues/PROJECTKEY-123. Other keys stay as text.
 */
package com.nulabinc.backlogmail.wiki;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nulabinc.backlogmail.domain.model.project.Project;
import com.nulabinc.backlogmail.sender.RepositoryFacade;

import jp.co.nulab.loom.filter.FilterContext;
import jp.co.nulab.loom.filter.RegexFilter;

public class LinkIssueFilter extends RegexFilter<Set<String>> {
    private final RepositoryFacade repositoryFacade;

    public LinkIssueFilter(RepositoryFacade repositoryFacade) {
        super(Pattern.compile("(?<![\\w/.#-])([A-Z][A-Z0-9_]*)-([1-9][0-9]*)(?![\\w-])"));
        this.repositoryFacade = repositoryFacade;
    }

    @Override
    protected Set<String> prepare(FilterContext context) {
        Set<String> keys = new HashSet<String>();
        for (Project p : repositoryFacade.getProjects(((BacklogFilterContext) context).getSpaceId())) {
            keys.add(p.getKey());
        }
        return keys;
    }

    @Override
    protected String replacement(Matcher m, FilterContext context, Set<String> projectKeys) {
        if (!projectKeys.contains(m.group(1))) {
            return null;
        }
        return "<a href=\"" + ((BacklogFilterContext) context).getBasePath() + "/issues/" + m.group() + "\">"
            + m.group() + "</a>";
    }
}
