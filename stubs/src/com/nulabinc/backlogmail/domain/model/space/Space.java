/*
 * Stand-in for the outside mail library's bean of a space (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.space;

public class Space {
    private int id;
    private String key;
    private String name;
    private Integer ownerId;
    private boolean img;
    private String baseUrl;
    private String lang;
    private String timezone;
    private User owner;
    private com.nulabinc.backlogmail.domain.model.licence.Licence licence;
    private Integer createdUserId;
    private java.util.Date created;
    private Integer updatedUserId;
    private java.util.Date updated;

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    public void setImg(boolean img) {
        this.img = img;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setLicence(com.nulabinc.backlogmail.domain.model.licence.Licence licence) {
        this.licence = licence;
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
