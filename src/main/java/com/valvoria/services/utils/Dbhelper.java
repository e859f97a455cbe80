/*
 * Opens the SQLite file services.db at schema version 1 with two tables. cat is keyed by id, and
 * contact holds at most one row. Categories are upserted by id and read back sorted. The contact
 * is replaced whole on each insert and reads back as an all-empty Contact when none is stored.
 * Each method opens the database through the helper when it is called.
 */
package com.valvoria.services.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvoria.services.model.Category;
import com.valvoria.services.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories downloaded at the first start, and the contact of the group last opened.
 */
public class Dbhelper extends SQLiteOpenHelper {

    public Dbhelper(Context context) {
        super(context, "services.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when services.db does not yet exist. The column order here fixes the cursor
        // indexes used by get_cats and get_contact.
        db.execSQL("CREATE TABLE cat (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE contact (website TEXT, email TEXT, phone TEXT, description TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // the first version: nothing to upgrade
    }

    public int get_cat_count() {
        // Row count of cat, narrowed from long to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "cat");
    }

    public void insert_cat(Category c) {
        ContentValues v = new ContentValues();
        v.put("id", c.getId());
        v.put("name", c.getName());
        // With CONFLICT_REPLACE, a row with an existing id replaces the old one, so saving the
        // same categories twice leaves no duplicates.
        getWritableDatabase().insertWithOnConflict("cat", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Category> get_cats() {
        List<Category> list = new ArrayList<Category>();
        // Sorted by id, so the order, and with it the spinner positions, stays the same from call
        // to call.
        Cursor c = getReadableDatabase().query("cat", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            Category cat = new Category();
            cat.setId(c.getInt(0));
            cat.setName(c.getString(1));
            list.add(cat);
        }
        c.close();
        return list;
    }

    public void insert_contact(Contact c) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("website", c.getWebsite());
        v.put("email", c.getEmail());
        v.put("phone", c.getPhone());
        v.put("description", c.getDescription());
        // Deleting before inserting keeps only the contact saved last.
        db.delete("contact", null, null);
        db.insert("contact", null, v);
    }

    public Contact get_contact() {
        Cursor c = getReadableDatabase().query("contact", null, null, null, null, null, null);
        // An empty table gives a Contact of empty strings, so callers never receive a null
        // Contact.
        Contact contact = c.moveToFirst() ? new Contact(c.getString(0), c.getString(1), c.getString(2), c.getString(3))
                : new Contact("", "", "", "");
        c.close();
        return contact;
    }
}
