/*
 * Stand-in for the outside mail library's SingleListValue (not served by any registry; this is not that library):
 * a SingleListField and its value (the selected item id, null when none).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.SingleListField;

public class SingleListValue implements CustomFieldValue {
    private final SingleListField field;
    private final Integer selectedItemId;

    public SingleListValue(SingleListField field, Integer selectedItemId) {
        this.field = field;
        this.selectedItemId = selectedItemId;
    }
}
