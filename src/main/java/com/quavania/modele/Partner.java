package com.quavania.modele;

/**
 * A partner of the connected user in one sport. id is the box linking the two users, userId the
 * partner's own id. The field names match Conversation so a conversation written with Gson reads
 * back as a Partner.
 */
public class Partner {

    private int id;
    private int userId;
    private int sportId;
    private String username;
    private String profilePicture;
    private String facebookId;

    public Partner() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getSportId() {
        return sportId;
    }

    public void setSportId(int sportId) {
        this.sportId = sportId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    @Override
    public String toString() {
        return "Partner [id=" + id + ", userId=" + userId + ", sportId=" + sportId + ", username=" + username + "]";
    }
}
