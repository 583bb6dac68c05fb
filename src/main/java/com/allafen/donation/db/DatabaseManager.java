/*
 * Wraps DatabaseHelper's ORMLite DAOs in one process-wide instance: callers call init once with
 * any context and then fetch it with getInstance, which returns null until init has run. Each read
 * catches SQLException, logs it under the class tag and returns an empty list. Each save logs the
 * failure and carries on. An empty result can therefore mean either no rows or a failed query, and
 * callers never see the exception.
 */
package com.allafen.donation.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.SelectArg;
import com.allafen.donation.model.RequestHelp;
import com.allafen.donation.model.Steps;
import com.allafen.donation.model.Wallet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Singleton over DatabaseHelper: the reads and saves of steps, wallet credits and help requests.
 */
public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Replaced by init only when a different application context arrives; both static methods are
     * synchronized on the class, so init and getInstance never interleave.
     */
    private static DatabaseManager instance;

    private final Context context;

    private final DatabaseHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
    }

    /**
     * Opens the database once per application; later calls with the same application keep it.
     */
    public static synchronized void init(Context ctx) {
        // The comparison below uses the application context, so an activity and a service of the
        // same application count as the same context and keep the existing instance and its
        // helper.
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseManager(app);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    public List<RequestHelp> getAllRequestHelp() {
        try {
            return helper.getRequestHelpDao().queryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllRequestHelp", e);
            return new ArrayList<RequestHelp>();
        }
    }

    public void saveRequestHelp(RequestHelp requestHelp) {
        try {
            helper.getRequestHelpDao().create(requestHelp);
        } catch (SQLException e) {
            Log.e(TAG, "saveRequestHelp", e);
        }
    }

    public List<Steps> getAllSteps() {
        try {
            return helper.getStepsDao().queryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllSteps", e);
            return new ArrayList<Steps>();
        }
    }

    /**
     * The rows saved on one day; date is in the Steps date form, MMddyyyy.
     */
    public List<Steps> getStepsByDate(String date) {
        try {
            // SelectArg binds the date as a query parameter rather than putting it into the SQL
            // text; an unmatched date gives an empty list.
            return helper.getStepsDao().queryBuilder()
                    .where().eq(Steps.FIELD_DATE, new SelectArg(date)).query();
        } catch (SQLException e) {
            Log.e(TAG, "getStepsByDate", e);
            return new ArrayList<Steps>();
        }
    }

    /**
     * The rows saved from the start date to the end of the end date's day.
     */
    public List<Steps> getNoOfStepByBetweenDates(Date startDt, Date endDt) {
        // The end date is moved to midnight starting the next day. For an endDt of 5 March 14:30,
        // end becomes 6 March 00:00, and the query keeps rows with created date at or after
        // startDt and before that midnight, so all of 5 March is included. startDt is used as
        // given, including its time of day.
        Calendar end = Calendar.getInstance();
        end.setTime(endDt);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DATE, 1);
        try {
            return helper.getStepsDao().queryBuilder().where()
                    .ge(Steps.FIELD_CREATED_DATE, new SelectArg(startDt))
                    .and().lt(Steps.FIELD_CREATED_DATE, new SelectArg(end.getTime())).query();
        } catch (SQLException e) {
            Log.e(TAG, "getNoOfStepByBetweenDates", e);
            return new ArrayList<Steps>();
        }
    }

    public void saveWallet(Wallet wallet) {
        try {
            helper.getWalletDao().create(wallet);
        } catch (SQLException e) {
            Log.e(TAG, "saveWallet", e);
        }
    }

    /**
     * Returns the number of rows saved, 0 when the save failed.
     */
    public int saveStep(Steps steps) {
        try {
            // The DAO's create returns the count of rows inserted, and that count is passed
            // through unchanged.
            return helper.getStepsDao().create(steps);
        } catch (SQLException e) {
            Log.e(TAG, "saveStep", e);
            return 0;
        }
    }
}
