/*
 * Holds a phone's type and number, fixed at construction; Phone.List is an ArrayList of them.
 */
package com.pritatix.model;

import java.util.ArrayList;

public class Phone {

    private final String type;
    private final String number;

    public Phone(String type, String number) {
        this.type = type;
        this.number = number;
    }

    public static class List extends ArrayList<Phone> {
    }
}
