/*
 * Stand-in for the outside mail library's bean of a project (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills and the getters that are read.
 */
package com.nulabinc.backlogmail.domain.model.project;

/**
 * Stores each value exactly as given, with no checks; only id, spaceId, key and name have getters,
 * so the other fields, such as disabled, archived and the audit fields, can be set but never read
 * here.
 */
public class Project {
    private int id;
    private int spaceId;
    private String key;
    private int disabled;
    private String name;
    private Integer displayOrder;
    private boolean archived;
    private boolean useGantt;
    private boolean useBurndown;
    private String icon;
    private String textFormattingRule;
    private Integer createdUserId;
    private java.util.Date created;
    private Integer updatedUserId;
    private java.util.Date updated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(int spaceId) {
        this.spaceId = spaceId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setUseGantt(boolean useGantt) {
        this.useGantt = useGantt;
    }

    public void setUseBurndown(boolean useBurndown) {
        this.useBurndown = useBurndown;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setTextFormattingRule(String textFormattingRule) {
        this.textFormattingRule = textFormattingRule;
    }

    public void setCreatedUserId(Integer createdUserId) {
        this.createdUserId = createdUserId;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public void setUpdatedUserId(Integer updatedUserId) {
        this.updatedUserId = updatedUserId;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }
}
