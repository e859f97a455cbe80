/*
 * Holds a group's website, email, phone and description, set only through the constructor.
 * MainActivity builds one from each getgroup reply, and Dbhelper stores it and reads it back as a
 * single table row.
 */
package com.valvoria.services.model;

public class Contact {
    private String website, email, phone, description;

    public Contact(String website, String email, String phone, String description) {
        this.website = website;
        this.email = email;
        this.phone = phone;
        this.description = description;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }
}
