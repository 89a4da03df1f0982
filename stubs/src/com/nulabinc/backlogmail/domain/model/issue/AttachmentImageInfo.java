/*
 * Stand-in for the outside mail library's AttachmentImageInfo (not served by any registry; this is not
 * that library): which entity (kind and id) owns the attachments that inline image references in a
 * text resolve to.
 */
package com.nulabinc.backlogmail.domain.model.issue;

public class AttachmentImageInfo {
    private final AttachmentTarget target;
    private final int ownerId;
    private final String baseUrl;

    /**
     * @param baseUrl base URL of the attachment links; null builds them on the space URL of the render
     */
    public AttachmentImageInfo(AttachmentTarget target, int ownerId, String baseUrl) {
        this.target = target;
        this.ownerId = ownerId;
        this.baseUrl = baseUrl;
    }

    public AttachmentTarget getTarget() {
        return target;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
