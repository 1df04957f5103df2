/*
 * Wraps android.util.Log behind a constant switch. Each method forwards to the platform call of
 * the same name only when DEBUG is true, so with it false all output is dropped. The call-site
 * arguments are still evaluated.
 */
package io.glide.fieldagent.util;

/** Utility class to manage logging statements. */
public class Log {
  /**
   * Being a compile-time constant, guarded calls can be removed entirely; enabling logcat output
   * requires changing this and rebuilding.
   */
  private static final boolean DEBUG = false;

  public static void d(String tag, String string) {
    if (DEBUG) {
      android.util.Log.d(tag, string);
    }
  }

  public static void d(String tag, String string, Throwable tr) {
    if (DEBUG) {
      android.util.Log.d(tag, string, tr);
    }
  }

  public static void e(String tag, String string) {
    if (DEBUG) {
      android.util.Log.e(tag, string);
    }
  }

  public static void e(String tag, String string, Throwable tr) {
    if (DEBUG) {
      android.util.Log.e(tag, string, tr);
    }
  }

  public static void i(String tag, String string) {
    if (DEBUG) {
      android.util.Log.i(tag, string);
    }
  }

  public static void i(String tag, String string, Throwable tr) {
    if (DEBUG) {
      android.util.Log.i(tag, string, tr);
    }
  }

  public static void v(String tag, String string) {
    if (DEBUG) {
      android.util.Log.v(tag, string);
    }
  }

  public static void v(String tag, String string, Throwable tr) {
    if (DEBUG) {
      android.util.Log.v(tag, string, tr);
    }
  }

  public static void w(String tag, String string) {
    if (DEBUG) {
      android.util.Log.w(tag, string);
    }
  }

  public static void w(String tag, String string, Throwable tr) {
    if (DEBUG) {
      android.util.Log.w(tag, string, tr);
    }
  }

  /**
   * The same guard covers wtf, so even these severe-failure reports produce nothing while DEBUG is
   * false.
   */
  public static void wtf(String tag, String string) {
    if (DEBUG) {
      android.util.Log.wtf(tag, string);
    }
  }

  public static void wtf(String tag, String string, Throwable tr) {
    if (DEBUG) {
      android.util.Log.wtf(tag, string, tr);
    }
  }
}
