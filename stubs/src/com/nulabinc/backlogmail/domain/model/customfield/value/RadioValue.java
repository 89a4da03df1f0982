/*
 * Stand-in for the outside mail library's RadioValue (not served by any registry; this is not that library):
 * a RadioField and its value (the chosen item id and the free text, each null when absent).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.RadioField;

public class RadioValue implements CustomFieldValue {
    private final RadioField field;
    private final Integer selectedItemId;
    private final String other;

    public RadioValue(RadioField field, Integer selectedItemId, String other) {
        this.field = field;
        this.selectedItemId = selectedItemId;
        this.other = other;
    }
}
