/*
 * Immutable value for one row of the command table, built by CommandDAO.query from the columns in
 * SELECT order; every field is final and set only in the constructor.
 */
package com.tellavan.iothouse.db;

/**
 * One stored action of a robot: its title in Simplified Chinese, Traditional Chinese and English,
 * the action number sent to the robot, and whether the user made it and may edit it.
 */
public class CommandModel {
    /**
     * Row id from the table; update and delete in CommandDAO take it.
     */
    private final int id;
    private final String title;
    private final String titleTw;
    private final String titleEn;
    private final int action;
    private final boolean canEdit;

    public CommandModel(int id, String title, String titleTw, String titleEn, int action, boolean canEdit) {
        this.id = id;
        this.title = title;
        this.titleTw = titleTw;
        this.titleEn = titleEn;
        this.action = action;
        this.canEdit = canEdit;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleTw() {
        return titleTw;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public int getAction() {
        return action;
    }

    /**
     * True only for rows added through CommandDAO.add; the seeded rows store false.
     */
    public boolean isCanEdit() {
        return canEdit;
    }
}
