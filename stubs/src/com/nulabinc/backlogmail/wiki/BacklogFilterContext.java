/*
 * Stand-in for the outside mail library's wiki renderer (not served by any registry; this is not that
 * library): the per-render context handed to every filter and to the Markdown parser and serializer.
 * It is mutable: make one per render.
 */
package com.nulabinc.backlogmail.wiki;

import com.nulabinc.backlogmail.domain.model.issue.AttachmentImageInfo;
import com.nulabinc.backlogmail.sender.AssetSupport;
import com.nulabinc.backlogmail.sender.RepositoryFacade;

import jp.co.nulab.loom.filter.FilterContext;

public class BacklogFilterContext implements FilterContext {
    private int spaceId;
    private String basePath = "";
    private Integer currentProjectId;
    private String currentProjectKey;
    private AttachmentImageInfo attachmentImageInfo;
    private AssetSupport assetSupport;
    private boolean checklistEnabled;

    /** The facade is not kept: the filters and the serializer are given their own. */
    public BacklogFilterContext(RepositoryFacade repositoryFacade) {
    }

    public int getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(int spaceId) {
        this.spaceId = spaceId;
    }

    /** The space URL, without a trailing slash. */
    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath == null ? "" : basePath.replaceAll("/+$", "");
    }

    /** null when the text belongs to no project. */
    public Integer getCurrentProjectId() {
        return currentProjectId;
    }

    public void setCurrentProjectId(int currentProjectId) {
        this.currentProjectId = currentProjectId;
    }

    /** null when the text belongs to no project. */
    public String getCurrentProjectKey() {
        return currentProjectKey;
    }

    public void setCurrentProjectKey(String currentProjectKey) {
        this.currentProjectKey = currentProjectKey;
    }

    /** Which entity's attachments inline images refer to; null when none. */
    public AttachmentImageInfo getAttachmentImageInfo() {
        return attachmentImageInfo;
    }

    public void setAttachmentImageInfo(AttachmentImageInfo attachmentImageInfo) {
        this.attachmentImageInfo = attachmentImageInfo;
    }

    public void setAssetSupport(AssetSupport assetSupport) {
        this.assetSupport = assetSupport;
    }

    /** Whether checklist items render as check boxes. */
    public boolean isChecklistEnabled() {
        return checklistEnabled;
    }

    public void setChecklistEnabled(boolean checklistEnabled) {
        this.checklistEnabled = checklistEnabled;
    }

    /** The URL of a static asset: through the AssetSupport when one is set, else under the space URL. */
    public String assetUrl(String path) {
        return assetSupport != null ? assetSupport.url(path) : basePath + "/" + path;
    }
}
