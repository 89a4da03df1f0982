/*
 * Stand-in for the outside mail library's TextAreaField definition (not served by any registry; this is not that
 * library).
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

import java.util.List;

public class TextAreaField extends CustomField {
    public TextAreaField(int projectId, List<Integer> applicableIssueTypeIds, String label) {
        super(projectId, applicableIssueTypeIds, label);
    }
}
