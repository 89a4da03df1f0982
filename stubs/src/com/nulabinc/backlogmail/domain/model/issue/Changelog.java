/*
 * Stand-in for the outside mail library's changelog of a comment (not served by any registry; this is
 * not that library): holds the entries of one comment's changelog.
 */
package com.nulabinc.backlogmail.domain.model.issue;

import java.util.List;

public class Changelog {
    private final List<ChangelogProperty> properties;

    public Changelog(List<ChangelogProperty> properties) {
        this.properties = properties;
    }
}
