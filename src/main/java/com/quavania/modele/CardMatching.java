package com.quavania.modele;

/**
 * A card of the search results, either a user (CardMatchingUser) or a partner centre
 * (CardMatchingPartner). distance is in km.
 */
public abstract class CardMatching {

    private int id;
    private String name;
    private long distance;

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

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }
}
