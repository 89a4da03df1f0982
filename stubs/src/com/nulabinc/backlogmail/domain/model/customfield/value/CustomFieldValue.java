/*
 * Stand-in for the outside mail library's CustomFieldValue (not served by any registry; this is not that
 * library): the common type of an issue's custom field values.
 */
package com.nulabinc.backlogmail.domain.model.customfield.value;

public interface CustomFieldValue {
}
