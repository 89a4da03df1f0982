/*
 * Stand-in for the outside mail library's MultiListValue (not served by any registry; this is not that library):
 * a MultiListField and its value (the selected item ids).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.MultiListField;

public class MultiListValue implements CustomFieldValue {
    private final MultiListField field;
    private final java.util.List<Integer> selectedItemIds;

    public MultiListValue(MultiListField field, java.util.List<Integer> selectedItemIds) {
        this.field = field;
        this.selectedItemIds = selectedItemIds;
    }
}
