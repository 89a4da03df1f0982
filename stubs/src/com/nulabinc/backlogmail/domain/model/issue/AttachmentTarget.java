/*
 * Stand-in for the outside mail library's AttachmentTarget (not served by any registry; this is not
 * that library): the kind of entity whose attachments inline images refer to.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public enum AttachmentTarget {
    ISSUE, WIKI, PULL_REQUEST
}
