/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): renders #thumbnail(name) (or its pre-pass form) like AttachmentImageFilter
 * renders #image(name), as a small image (CSS class loom-small-image).
 */
package com.nulabinc.backlogmail.wiki;

import com.nulabinc.backlogmail.sender.RepositoryFacade;

public class AttachmentImageSmallFilter extends AttachmentImageFilter {

    public AttachmentImageSmallFilter(RepositoryFacade repositoryFacade) {
        super(repositoryFacade, "thumbnail", "loom-small-image");
    }
}
