/*
 * Stand-in for the outside mail library's bean of the attachment a changelog entry is about (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public class AttachmentInfo {
    private int attachmentId;
    private String attachmentName;

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }
}
