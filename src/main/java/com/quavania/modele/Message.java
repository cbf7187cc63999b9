/*
 * Plain holder for one chat message: sender, recipient, text, a time and the sent flag, all filled
 * through setters. Only the recipient, the content and the sent flag can be read back here; the
 * message id, sender and time have setters but no getters.
 */
package com.quavania.modele;

/**
 * A chat message; isSent is 1 once the server has confirmed it, 0 before.
 */
public class Message {

    private int id_message;
    private int id_from;
    private int id_to;
    private String content;
    private int time;
    /**
     * A new Message starts at 0 here, since int fields default to 0, until setIsSent is called.
     */
    private int isSent;

    public Message() {
    }

    public void setId_message(int id_message) {
        this.id_message = id_message;
    }

    public void setId_from(int id_from) {
        this.id_from = id_from;
    }

    public int getId_to() {
        return id_to;
    }

    public void setId_to(int id_to) {
        this.id_to = id_to;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getIsSent() {
        return isSent;
    }

    public void setIsSent(int isSent) {
        this.isSent = isSent;
    }
}
