/*
 * Holds another user's public profile as a plain bean. id, firstname and lastname can only be set
 * here, while the other fields can be both set and read. age is display text rather than a number,
 * unlike CardMatchingUser.age.
 */
package com.quavania.modele;

/**
 * Public profile of another user; age is the text shown, for example "28 ans".
 */
public class ExternalProfil {

    private int id;
    private String username;
    private String firstname;
    private String lastname;
    private String age;
    private String gender;
    private String city;
    /**
     * Both picture fields are stored as given; this class does not turn them into URLs.
     */
    private String profilPicture;
    private String bannerPicture;
    private String facebookId;

    public ExternalProfil() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProfilPicture() {
        return profilPicture;
    }

    public void setProfilPicture(String profilPicture) {
        this.profilPicture = profilPicture;
    }

    public String getBannerPicture() {
        return bannerPicture;
    }

    public void setBannerPicture(String bannerPicture) {
        this.bannerPicture = bannerPicture;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
}
