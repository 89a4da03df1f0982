/*
 * Stand-in for the outside mail library's bean of one changelog entry of a comment (optional parts stay null when absent) (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public class ChangelogProperty {
    private String field;
    private String originalValue;
    private String newValue;
    private AttributeProperty attribute;
    private AttachmentInfo attachmentInfo;
    private CommitInfo commitInfo;

    public void setField(String field) {
        this.field = field;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setAttribute(AttributeProperty attribute) {
        this.attribute = attribute;
    }

    public void setAttachmentInfo(AttachmentInfo attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    public void setCommitInfo(CommitInfo commitInfo) {
        this.commitInfo = commitInfo;
    }
}
