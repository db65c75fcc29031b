/*
 * Plain holder pairing a contact's name and phone with an image URL.
 */
package com.pelvabex.herd.model;

public class ContactInfo {
    public String name;
    public String phone;
    public String imageURL;
}
