/*
 * Stand-in for the outside mail library's bean of the custom field a changelog entry is about (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public class AttributeProperty {
    private int id;
    private int attributeTypeId;

    public void setId(int id) {
        this.id = id;
    }

    public void setAttributeTypeId(int attributeTypeId) {
        this.attributeTypeId = attributeTypeId;
    }
}
