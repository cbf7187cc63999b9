/*
 * Describes one sport characteristic as a plain bean: its id, name and type, the values offered,
 * and the user's own value.
 */
package com.quavania.modele;

import java.util.ArrayList;

/**
 * A sport characteristic: its type ("select" or "radio"), the values offered and the value the
 * user chose, if any.
 */
public class CharacteristicItem {

    private int id;
    private String name;
    private String type;
    /**
     * Starts null, unlike CardMatchingUser.values, and stays null until setValues is called.
     */
    private ArrayList<ValueCharacteristicItem> values;
    /**
     * Stays null while the user has chosen no value.
     */
    private ValueCharacteristicItem valueUser;

    public CharacteristicItem() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<ValueCharacteristicItem> getValues() {
        return values;
    }

    public void setValues(ArrayList<ValueCharacteristicItem> values) {
        this.values = values;
    }

    public ValueCharacteristicItem getValueUser() {
        return valueUser;
    }

    public void setValueUser(ValueCharacteristicItem valueUser) {
        this.valueUser = valueUser;
    }
}
