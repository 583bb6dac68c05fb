/*
 * Maps one help request to a row of the ORMLite table "request", with a generated integer key, the
 * applicant's details and a request date. The public constants hold the column names, so queries
 * can name columns without repeating the literals.
 */
package com.allafen.donation.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = RequestHelp.TABLE_NAME_REQUEST_HELP)
public class RequestHelp {
    public static final String TABLE_NAME_REQUEST_HELP = "request";

    public static final String FIELD_REQUEST_ID = "id";

    public static final String APPLICATION_NO_FIELD = "application_no";

    public static final String FULLNAME_FIELD = "fullname";

    public static final String NATIONALITY_FIELD = "nationality";

    public static final String REQUEST_DATE_FIELD = "request_dt";

    public static final String IC_NUMBER_FIELD = "ic_number";

    /**
     * ORMLite assigns this key when the row is inserted, so an object that has not been saved
     * still holds 0.
     */
    @DatabaseField(columnName = FIELD_REQUEST_ID,  generatedId = true)
    private int id;

    @DatabaseField(columnName = APPLICATION_NO_FIELD)
    private int applicationNo;

    @DatabaseField(columnName = FULLNAME_FIELD)
    private String fullname;

    @DatabaseField(columnName = NATIONALITY_FIELD)
    private String nationality;

    /**
     * The date is written as text in month/day/four-digit-year form rather than as a timestamp, so
     * any time of day is lost when the row is saved.
     */
    @DatabaseField(columnName = REQUEST_DATE_FIELD, dataType= DataType.DATE_STRING, format = "MM/dd/yyyy")
    private Date dateRequest;

    @DatabaseField(columnName = IC_NUMBER_FIELD)
    private String icNumber;

    /**
     * ORMLite creates objects through this no-argument constructor and then fills the fields when
     * it reads rows, so it has to stay.
     */
    public RequestHelp(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getApplicationNo() {
        return applicationNo;
    }

    public void setApplicationNo(int applicationNo) {
        this.applicationNo = applicationNo;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public Date getDateRequest() {
        return dateRequest;
    }

    public void setDateRequest(Date dateRequest) {
        this.dateRequest = dateRequest;
    }

    public String getIcNumber() {
        return icNumber;
    }

    public void setIcNumber(String icNumber) {
        this.icNumber = icNumber;
    }
}
