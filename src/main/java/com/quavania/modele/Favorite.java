/*
 * Holds one favorite sport centre as a plain bean, with contact details, a description and two
 * picture paths. picturePath has a setter but no getter here, while bannerPath has both.
 */
package com.quavania.modele;

/**
 * A sport centre the user keeps as a favorite.
 */
public class Favorite {

    /**
     * Nothing in this class compares favorites by id or prevents duplicates.
     */
    private int id;
    private String name;
    private String address;
    private String email;
    private String phone;
    private String website;
    private String description;
    private String picturePath;
    private String bannerPath;

    public Favorite() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public String getBannerPath() {
        return bannerPath;
    }

    public void setBannerPath(String bannerPath) {
        this.bannerPath = bannerPath;
    }
}
