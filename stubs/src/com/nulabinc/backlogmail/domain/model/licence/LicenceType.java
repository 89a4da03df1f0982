/*
 * Stand-in for the outside mail library's licence type (not served by any registry; this is not that
 * library): the id and name of a licence type.
 */
package com.nulabinc.backlogmail.domain.model.licence;

public class LicenceType {
    private final int id;
    private final String name;

    public LicenceType(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
