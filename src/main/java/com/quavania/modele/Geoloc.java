package com.quavania.modele;

/**
 * Location of the connected user; user_geoloc is true when the city was chosen by the user and
 * false when it comes from the device.
 */
public class Geoloc {

    private double latitude;
    private double longitude;
    private boolean user_geoloc;
    private String name;

    public Geoloc() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isUser_geoloc() {
        return user_geoloc;
    }

    public void setUser_geoloc(boolean user_geoloc) {
        this.user_geoloc = user_geoloc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Geoloc [latitude=" + latitude + ", longitude=" + longitude + ", user_geoloc=" + user_geoloc
                + ", name=" + name + "]";
    }
}
