/*
 * Stand-in for the outside mail library's NumericValue (not served by any registry; this is not that library):
 * a NumericField and its value (null when empty).
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

import com.nulabinc.backlogmail.domain.model.customfield.definition.NumericField;

public class NumericValue implements CustomFieldValue {
    private final NumericField field;
    private final Double value;

    public NumericValue(NumericField field, Double value) {
        this.field = field;
        this.value = value;
    }
}
