/*
 * Stand-in for the outside mail library's bean of a user (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills and the getters that are read.
 */
package com.nulabinc.backlogmail.domain.model.space;

public class User {
    private int id;
    private int spaceId;
    private String userId;
    private String password;
    private String name;
    private String mailAddress;
    private int roleType;
    private String icon;
    private String lang;
    private String timezone;
    private Mail mail;
    private int disabled;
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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setMail(Mail mail) {
        this.mail = mail;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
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
