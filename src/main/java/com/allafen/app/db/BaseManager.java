package com.allafen.app.db;

/**
 * Base of the managers that work on the app's SQLite database (AllafenDBHelper).
 */
public abstract class BaseManager {
}
