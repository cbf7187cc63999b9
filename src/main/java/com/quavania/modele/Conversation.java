/*
 * Holds one conversation of the messages list. Because it subclasses ConversationAdapter.Row, it
 * can be placed directly among that adapter's rows. Besides the other user's identity and the
 * sport, it keeps the last message, its timestamp text and a separate dateToShow text. This class
 * never derives dateToShow from the timestamp; both are set independently.
 */
package com.quavania.modele;

import com.quavania.adapter.ConversationAdapter;

/**
 * A conversation row of the messages screen. id, userId, sportId, username, profilePicture and
 * facebookId carry the same names as in Partner, so the Gson form of a conversation reads back
 * as a Partner. lastMessage stays "" when the conversation has no message.
 */
public class Conversation extends ConversationAdapter.Row {

    private int id;
    private int userId;
    private int sportId;
    private String username;
    private String profilePicture;
    private String facebookId;
    private String sportName;
    /**
     * Starts as an empty string, so a conversation without messages still has a non-null
     * lastMessage; passing null to setLastMessage replaces it.
     */
    private String lastMessage = "";
    private String lastMessageTimestamp;
    /**
     * Display text set by callers; nothing here keeps it in step with lastMessageTimestamp.
     */
    private String dateToShow;

    public Conversation() {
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

    public String getSportName() {
        return sportName;
    }

    public void setSportName(String sportName) {
        this.sportName = sportName;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public void setLastMessageTimestamp(String lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public String getDateToShow() {
        return dateToShow;
    }

    public void setDateToShow(String dateToShow) {
        this.dateToShow = dateToShow;
    }

    @Override
    public String toString() {
        // Prints only the identifying fields and the last message; the pictures, facebookId,
        // sportId and the dates are left out.
        return "Conversation [id=" + id + ", userId=" + userId + ", sportName=" + sportName + ", username="
                + username + ", lastMessage=" + lastMessage + "]";
    }
}
