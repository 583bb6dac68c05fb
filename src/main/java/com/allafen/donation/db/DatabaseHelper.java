/*
 * Opens the app's SQLite database through OrmLite and manages three tables holding step, wallet
 * and help-request records. Creating the database builds all three tables, while any version
 * change drops and rebuilds them, so stored rows are lost on upgrade. Callers get each table's Dao
 * from a getter that creates it on first use and caches it in a field.
 */
package com.allafen.donation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.allafen.donation.model.RequestHelp;
import com.allafen.donation.model.Steps;
import com.allafen.donation.model.Wallet;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final static String DATABASE = "donation.db";

    /**
     * Raising this number makes onUpgrade run on the next open, which wipes all three tables.
     */
    private final static int DB_VERSION = 1;

    /**
     * Each DAO field stays null until its getter is first called.
     */
    private Dao<Steps, Integer> mStepsDao = null;
    private Dao<Wallet, Integer> mWalletDao = null;
    private Dao<RequestHelp, Integer> mRequestHelpDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Runs when the database file does not exist yet, and from onUpgrade after its drops; a
        // SQLException is rethrown unchecked because the override cannot declare it.
        try {
            TableUtils.createTable(connectionSource, Steps.class);
            TableUtils.createTable(connectionSource, Wallet.class);
            TableUtils.createTable(connectionSource, RequestHelp.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing true tells OrmLite to ignore errors, so the upgrade still goes on when a
            // table is already absent.
            TableUtils.dropTable(connectionSource, Steps.class, true);
            TableUtils.dropTable(connectionSource, Wallet.class, true);
            TableUtils.dropTable(connectionSource, RequestHelp.class, true);
            // Rebuilds empty tables after the drops, so rows written under the old version do not
            // survive.
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If getDao throws, the field stays null and the next call tries again; otherwise later calls
     * return the cached instance.
     */
    public Dao<Steps, Integer> getStepsDao() throws SQLException {
        if (mStepsDao == null) {
            mStepsDao = getDao(Steps.class);
        }
        return mStepsDao;
    }

    public Dao<Wallet, Integer> getWalletDao() throws SQLException {
        if (mWalletDao == null) {
            mWalletDao = getDao(Wallet.class);
        }
        return mWalletDao;
    }

    public Dao<RequestHelp, Integer> getRequestHelpDao() throws SQLException {
        if (mRequestHelpDao == null){
            mRequestHelpDao = getDao(RequestHelp.class);
        }
        return mRequestHelpDao;
    }
}
