/*
 * Stand-in for the outside mail library's DateField definition (not served by any registry; this is not that
 * library).
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

import java.util.List;

public class DateField extends CustomField {
    public DateField(int projectId, List<Integer> applicableIssueTypeIds, String label) {
        super(projectId, applicableIssueTypeIds, label);
    }
}
