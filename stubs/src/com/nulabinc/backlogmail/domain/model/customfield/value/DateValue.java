/*
 * Stand-in for the outside mail library's DateValue (not served by any registry; this is not that library):
 * a DateField and its value (null when empty).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.DateField;

public class DateValue implements CustomFieldValue {
    private final DateField field;
    private final java.time.LocalDate value;

    public DateValue(DateField field, java.time.LocalDate value) {
        this.field = field;
        this.value = value;
    }
}
