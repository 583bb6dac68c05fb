/*
 * An ORMLite-mapped table of wallet credits, written through DatabaseManager.saveWallet. The
 * column-name constants are shared by the field annotations and by any query that names a column,
 * so renaming a column means changing only its constant.
 */
package com.allafen.donation.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row per wallet credit: the amount earned and when it was earned.
 */
@DatabaseTable(tableName = Wallet.TABLE_NAME_WALLET)
public class Wallet {

    public static final String TABLE_NAME_WALLET = "wallet";

    public static final String FIELD_WALLET_ID = "id";

    public static final String FIELD_AMOUNT = "amount";

    public static final String FIELD_CREATED_DATE = "created_dt";

    /**
     * The database assigns the id on insert, so a new object holds 0 until ORMLite's create fills
     * it in; there is no setter for it.
     */
    @DatabaseField(columnName = FIELD_WALLET_ID, generatedId = true)
    private int id;

    /**
     * BigDecimal keeps the amount exact, without binary floating-point rounding.
     */
    @DatabaseField(columnName = FIELD_AMOUNT)
    private BigDecimal amount;

    @DatabaseField(columnName = FIELD_CREATED_DATE)
    private Date createdDt;

    /**
     * ORMLite needs a no-argument constructor.
     */
    public Wallet() {

    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCreatedDt(Date createdDt) {
        this.createdDt = createdDt;
    }

    @Override
    public String toString() {
        return "Wallet{" +
                "id=" + id +
                ", amount=" + amount +
                ", createdDt=" + createdDt +
                '}';
    }
}
