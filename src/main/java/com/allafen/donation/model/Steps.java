/*
 * Maps one saved step total to the ORMLite table "steps": a generated key, the count, a text day
 * key and the moment the row was created.
 */
package com.allafen.donation.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = Steps.TABLE_NAME_STEPS)
public class Steps {

    public static final String TABLE_NAME_STEPS = "steps";

    public static final String FIELD_STEPS_ID = "id";

    public static final String FIELD_NO_OF_STEPS = "no_of_steps";

    public static final String FIELD_DATE = "date";

    public static final String FIELD_CREATED_DATE = "created_dt";

    @DatabaseField(columnName = FIELD_STEPS_ID,  generatedId = true)
    private int id;

    @DatabaseField(columnName = FIELD_NO_OF_STEPS)
    private int noOfsteps;

    /**
     * Holds the day as text; TimerTaskBroadcastReceiver fills it as month, day and four-digit year
     * with no separators, so equal strings mean the same calendar day.
     */
    @DatabaseField(columnName = FIELD_DATE)
    private String date;

    /**
     * Unlike the text day, this keeps the full timestamp, stored with ORMLite's default handling
     * for Date.
     */
    @DatabaseField(columnName = FIELD_CREATED_DATE)
    private Date createdDt;

    /**
     * ORMLite needs this constructor to create instances when it reads rows.
     */
    public Steps(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoOfsteps() {
        return noOfsteps;
    }

    public void setNoOfsteps(int noOfsteps) {
        this.noOfsteps = noOfsteps;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Date getCreatedDt() {
        return createdDt;
    }

    public void setCreatedDt(Date createdDt) {
        this.createdDt = createdDt;
    }

    @Override
    public String toString() {
        return "Steps{" +
                "id=" + id +
                ", noOfsteps=" + noOfsteps +
                ", date=" + date +
                ", createdDt=" + createdDt +
                '}';
    }
}
