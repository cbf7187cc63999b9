/*
 * Holds one partner centre of the search results as a plain bean, adding contact details, a
 * description and two picture URLs to the id, name and distance it inherits from CardMatching.
 * Every field is null until its setter is called.
 */
package com.quavania.modele;

/**
 * A partner centre card of the search results; bannerPath and imagePath are full URLs.
 */
public class CardMatchingPartner extends CardMatching {

    private String phone;
    private String email;
    private String address;
    private String description;
    private String website;
    /**
     * Stored as given; this class neither builds nor checks these URLs.
     */
    private String bannerPath;
    private String imagePath;

    public CardMatchingPartner() {
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getBannerPath() {
        return bannerPath;
    }

    public void setBannerPath(String bannerPath) {
        this.bannerPath = bannerPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
