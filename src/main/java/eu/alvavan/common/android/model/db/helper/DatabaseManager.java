/*
 * Keeps one DatabaseHelper for the whole process. The first init builds it, and every later init
 * ignores its context. getInstance hands that same manager to any caller that runs after init.
 */
package eu.alvavan.common.android.model.db.helper;

import android.content.Context;

/**
 * Holds the one {@link DatabaseHelper} of the app. {@link #init} opens it once; later calls keep
 * the open helper.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final DatabaseHelper db;

    private DatabaseManager(Context context) {
        // The application context is kept rather than the caller's, so the helper does not hold on
        // to an Activity that passed itself in.
        db = new DatabaseHelper(context.getApplicationContext());
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    /** The manager, or null before {@link #init}. */
    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    public DatabaseHelper getDb() {
        return db;
    }
}
