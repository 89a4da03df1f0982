/*
 * Stand-in for the outside mail library's SingleListField definition (not served by any registry; this is not that
 * library): also holds the items, in order.
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

import java.util.List;

public class SingleListField extends CustomField {
    private final List<ListItem> items;

    public SingleListField(int projectId, List<Integer> applicableIssueTypeIds, String label, List<ListItem> items) {
        super(projectId, applicableIssueTypeIds, label);
        this.items = items;
    }
}
