/*
 * Stand-in for the outside mail library's InputTextValue (not served by any registry; this is not that library):
 * a InputTextField and its value (null when empty).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.InputTextField;

public class InputTextValue implements CustomFieldValue {
    private final InputTextField field;
    private final String value;

    public InputTextValue(InputTextField field, String value) {
        this.field = field;
        this.value = value;
    }
}
