package com.melmevel.song;

import android.content.ContentProvider;

/**
 * Abstract base for SQLite-backed content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
  /**
   * Each thread sees its own value, so a flag set on one thread is never visible on another.
   */
  private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<>();

}
