/*
 * Keeps robot actions in an SQLite table, one DAO per product. Queries and inserts are scoped by
 * the product string given at construction, while update and delete go by row id alone. The nested
 * helper creates command.db on first open and seeds three fixed actions for each product. Each
 * public method opens the database through the helper, runs one statement and closes it with
 * try-with-resources.
 */
package com.tellavan.iothouse.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored actions of one product ("Mechdog", "MiniHexa" or "Tonybot"). The database ships a few
 * fixed actions of type 0 for each product; the user adds, edits and deletes editable ones.
 */
public class CommandDAO {
    /**
     * Shared by all methods. SQLiteOpenHelper calls onCreate only when command.db does not exist
     * yet, so the seeding below happens once per install.
     */
    private final CommandDBHelper helper;
    private final String product;

    public CommandDAO(Context context, String product) {
        this.helper = new CommandDBHelper(context);
        this.product = product;
    }

    /**
     * Rows come back in id order, and AUTOINCREMENT ids only grow, so user additions follow the
     * seeded rows. The result is an empty list when nothing matches. Cursor indexes 0 to 5 follow
     * the SELECT list, and can_edit is turned back into a boolean by comparing it with 1.
     */
    public List<CommandModel> query(int type) {
        List<CommandModel> list = new ArrayList<>();
        try (SQLiteDatabase db = helper.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT id, title, title_tw, title_en, action, can_edit FROM command WHERE product = ? AND type = ? ORDER BY id",
                     new String[]{product, String.valueOf(type)})) {
            while (cursor.moveToNext()) {
                list.add(new CommandModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4), cursor.getInt(5) == 1));
            }
        }
        return list;
    }

    /**
     * Adds an editable action. The one typed title is kept for all three languages.
     */
    public boolean add(int type, String title, int action) {
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            // insert returns -1 when the row could not be stored, which becomes false here.
            // can_edit is stored as true, so the row counts as user-editable.
            return db.insert("command", null, values(product, type, title, title, title, action, true)) != -1;
        }
    }

    /**
     * Overwrites all three titles and the action of the row with this id, whatever its product or
     * type. The result is true only if a row matched, so an unknown id gives false.
     */
    public boolean update(int id, String title, int action) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("title_tw", title);
        values.put("title_en", title);
        values.put("action", action);
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            return db.update("command", values, "id = ?", new String[]{String.valueOf(id)}) > 0;
        }
    }

    /**
     * Matches by id alone and returns false when no row had that id.
     */
    public boolean delete(int id) {
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            return db.delete("command", "id = ?", new String[]{String.valueOf(id)}) > 0;
        }
    }

    /**
     * Builds one complete row. can_edit goes in as 1 or 0 because SQLite has no boolean type,
     * which is why query compares it with 1.
     */
    private static ContentValues values(String product, int type, String title, String titleTw, String titleEn, int action, boolean canEdit) {
        ContentValues values = new ContentValues();
        values.put("product", product);
        values.put("type", type);
        values.put("title", title);
        values.put("title_tw", titleTw);
        values.put("title_en", titleEn);
        values.put("action", action);
        values.put("can_edit", canEdit ? 1 : 0);
        return values;
    }

    static class CommandDBHelper extends SQLiteOpenHelper {
        CommandDBHelper(Context context) {
            // Schema version 1. onUpgrade has an empty body, so a higher version number would
            // leave the existing table untouched.
            super(context, "command.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE command (id INTEGER PRIMARY KEY AUTOINCREMENT, product TEXT NOT NULL, type INTEGER NOT NULL, "
                    + "title TEXT, title_tw TEXT, title_en TEXT, action INTEGER NOT NULL, can_edit INTEGER NOT NULL)");
            // The fixed actions, so that every robot's list has entries.
            for (String product : new String[]{"Mechdog", "MiniHexa", "Tonybot"}) {
                // On a fresh database this gives each product actions 1 to 3 with matching
                // numbered titles, type 0 and can_edit false. For example, Mechdog gets ids 1 to
                // 3, MiniHexa 4 to 6 and Tonybot 7 to 9.
                for (int action = 1; action <= 3; action++) {
                    db.insert("command", null, values(product, 0, "动作" + action, "動作" + action, "Action " + action, action, false));
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
