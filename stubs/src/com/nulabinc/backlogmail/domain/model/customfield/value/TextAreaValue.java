/*
 * Stand-in for the outside mail library's TextAreaValue (not served by any registry; this is not that library):
 * a TextAreaField and its value (null when empty).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.TextAreaField;

public class TextAreaValue implements CustomFieldValue {
    private final TextAreaField field;
    private final String value;

    public TextAreaValue(TextAreaField field, String value) {
        this.field = field;
        this.value = value;
    }
}
