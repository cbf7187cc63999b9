/*
 * Holds one user of the search results: the sport, age, pictures and Facebook id, plus a list of
 * characteristics. The list starts empty, so getValues returns null only after setValues has been
 * given null.
 */
package com.quavania.modele;

import java.util.ArrayList;

/**
 * A user card of the search results; values holds the level first, then the other
 * characteristics with the user's value.
 */
public class CardMatchingUser extends CardMatching {

    private int sportId;
    private int age;
    private String banner;
    private String profilePicture;
    private String facebookId;
    /**
     * getValues returns this same list, not a copy, so a caller that adds to it changes this card.
     */
    private ArrayList<CharacteristicItem> values = new ArrayList<CharacteristicItem>();

    public CardMatchingUser() {
    }

    public int getSportId() {
        return sportId;
    }

    public void setSportId(int sportId) {
        this.sportId = sportId;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public ArrayList<CharacteristicItem> getValues() {
        return values;
    }

    /**
     * Replaces the list reference; from then on getValues returns exactly the list passed here.
     */
    public void setValues(ArrayList<CharacteristicItem> values) {
        this.values = values;
    }
}
