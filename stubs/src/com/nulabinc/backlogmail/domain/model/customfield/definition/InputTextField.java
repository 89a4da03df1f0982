/*
 * Stand-in for the outside mail library's InputTextField definition (not served by any registry; this is not that
 * library).
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

import java.util.List;

public class InputTextField extends CustomField {
    public InputTextField(int projectId, List<Integer> applicableIssueTypeIds, String label) {
        super(projectId, applicableIssueTypeIds, label);
    }
}
