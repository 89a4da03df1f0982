/*
 * Stand-in for the outside mail library's CheckBoxField definition (not served by any registry; this is not that
 * library): also holds the items, in order.
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

import java.util.List;

public class CheckBoxField extends CustomField {
    private final List<ListItem> items;

    public CheckBoxField(int projectId, List<Integer> applicableIssueTypeIds, String label, List<ListItem> items) {
        super(projectId, applicableIssueTypeIds, label);
        this.items = items;
    }
}
