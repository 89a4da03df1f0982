/*
 * Stand-in for the outside mail library's list item of a custom field (not served by any registry; this
 * is not that library): an item's id and label.
 */
package com.nulabinc.backlogmail.domain.model.customfield.definition;

public class ListItem {
    private final int id;
    private final String label;

    public ListItem(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
