/*
 * Stand-in for the outside mail library's CheckBoxValue (not served by any registry; this is not that library):
 * a CheckBoxField and its value (the checked item ids and the free text, null when absent).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.CheckBoxField;

public class CheckBoxValue implements CustomFieldValue {
    private final CheckBoxField field;
    private final java.util.List<Integer> checkedItemIds;
    private final String other;

    public CheckBoxValue(CheckBoxField field, java.util.List<Integer> checkedItemIds, String other) {
        this.field = field;
        this.checkedItemIds = checkedItemIds;
        this.other = other;
    }
}
