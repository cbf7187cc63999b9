/*
 * Groups the partners of one sport under the sport's name, so a list can be shown per sport.
 */
package com.quavania.modele;

import java.util.ArrayList;

/**
 * The partners of the connected user for one sport.
 */
public class SportPartner {

    private String sportName;
    /**
     * Starts as an empty list, so getListPartner never returns null unless null is passed to the
     * setter.
     */
    private ArrayList<Partner> listPartner = new ArrayList<Partner>();

    public SportPartner() {
    }

    public String getSportName() {
        return sportName;
    }

    public void setSportName(String sportName) {
        this.sportName = sportName;
    }

    /**
     * Returns the held list itself, so adding to it changes this object.
     */
    public ArrayList<Partner> getListPartner() {
        return listPartner;
    }

    public void setListPartners(ArrayList<Partner> listPartner) {
        this.listPartner = listPartner;
    }

    @Override
    public String toString() {
        return "SportPartner [sportName=" + sportName + ", listPartner=" + listPartner + "]";
    }
}
