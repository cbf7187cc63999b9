/*
 * Pairs the id of one allowed characteristic value with its display name, both set through
 * setters.
 */
package com.quavania.modele;

/**
 * One possible value of a sport characteristic.
 */
public class ValueCharacteristicItem {

    private int id;
    private String name;

    public ValueCharacteristicItem() {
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

    @Override
    public String toString() {
        // Prints both fields, for example "[id=4, name=...]".
        return "ValueCharacteristicItem [id=" + id + ", name=" + name + "]";
    }
}
