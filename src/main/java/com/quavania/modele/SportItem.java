/*
 * Holds one sport as the app shows it: its id and name, an on/off flag for the connected user, and
 * the list of its characteristics, each set through plain setters.
 */
package com.quavania.modele;

import java.util.ArrayList;

/**
 * A sport, whether the connected user practises it, and its characteristics.
 */
public class SportItem {

    private int id;
    private String name;
    private boolean active;
    /**
     * Null on a new SportItem until setCharacteristicItem is called; the getter hands back this
     * same list, not a copy.
     */
    private ArrayList<CharacteristicItem> characteristicItem;

    public SportItem() {
    }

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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ArrayList<CharacteristicItem> getCharacteristicItem() {
        return characteristicItem;
    }

    public void setCharacteristicItem(ArrayList<CharacteristicItem> characteristicItem) {
        this.characteristicItem = characteristicItem;
    }

    @Override
    public String toString() {
        // Only id, name and active are printed; the characteristics list is left out.
        return "SportItem [id=" + id + ", name=" + name + ", active=" + active + "]";
    }
}
