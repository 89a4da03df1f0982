/*
 * Stand-in for the outside mail library's NumericField definition (not served by any registry; this is
 * not that library): also holds the unit (null when none).
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

import java.util.List;

public class NumericField extends CustomField {
    private final String unit;

    public NumericField(int projectId, List<Integer> applicableIssueTypeIds, String label, String unit) {
        super(projectId, applicableIssueTypeIds, label);
        this.unit = unit;
    }
}
