/*
 * Stand-in for the outside mail library's custom field definitions (not served by any registry; this is
 * not that library): what every definition holds (project, applicable issue types, label).
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

import java.util.List;

public abstract class CustomField {
    private final int projectId;
    private final List<Integer> applicableIssueTypeIds;
    private final String label;

    protected CustomField(int projectId, List<Integer> applicableIssueTypeIds, String label) {
        this.projectId = projectId;
        this.applicableIssueTypeIds = applicableIssueTypeIds;
        this.label = label;
    }
}
