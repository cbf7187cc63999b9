/*
 * Holds the connected user as a plain bean: the access token for later requests, identity, age and
 * gender as text, picture names, and the nested Geoloc and UserNotifications objects.
 * LoginActivity.parseUser fills every field except facebookId.
 */
package com.quavania.modele;

/**
 * The connected user, stored as JSON in the preferences by Utils.setUserConnected.
 */
public class CurrentUser {

    /**
     * The token from the password grant; parseUser stores the same token that was used to fetch
     * this user.
     */
    private String access_token;
    private int id;
    private String firstname;
    private String lastname;
    private String email;
    /**
     * Kept as text, because parseUser reads it with getString.
     */
    private String age;
    private String gender;
    /**
     * Only the picture name taken from profile_picture.name, or an empty string when the answer
     * had no picture; the same holds for bannerPicture.
     */
    private String profilPicture;
    private String bannerPicture;
    private String facebookId;
    /**
     * Replaced as a whole by setGeolocalisaton; parseUser always sets one.
     */
    private Geoloc geolocalisaton;
    private UserNotifications notifications;

    public CurrentUser() {
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public Geoloc getGeolocalisaton() {
        return geolocalisaton;
    }

    public void setGeolocalisaton(Geoloc geolocalisaton) {
        this.geolocalisaton = geolocalisaton;
    }

    public UserNotifications getNotifications() {
        return notifications;
    }

    public void setNotifications(UserNotifications notifications) {
        this.notifications = notifications;
    }
}
