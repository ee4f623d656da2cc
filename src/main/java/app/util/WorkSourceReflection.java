/*
 * Looks up WorkSource methods by reflection once, during class initialisation. Only the two add
 * overloads are kept, in static fields that stay null if their lookup failed. The other lookups,
 * some limited to API 28 and above, are made without keeping their results.
 */
package app.util;

import android.os.Build;
import android.os.WorkSource;

import java.lang.reflect.Method;

/**
 * Reflection functions for working with WorkSource objects.
 */
public final class WorkSourceReflection {

  /**
   * WorkSource.add(int), or null when the lookup threw.
   */
  public static final Method addUidMethod;
  /**
   * WorkSource.add(int, String), or null when the lookup threw.
   */
  public static final Method addUidNameMethod;

  static {
    android.os.Process.myUid();
    Method addUid = null;
    Method addUidName = null;
    // Each lookup has its own try, so one missing method does not stop the others, and every
    // exception is swallowed.
    try {
      addUid = WorkSource.class.getMethod(
          "add", new Class[] {Integer.TYPE});
    } catch (Exception e) {
    }
    addUidMethod = addUid;
    try {
      addUidName = WorkSource.class.getMethod(
          "add", new Class[] {Integer.TYPE, String.class});
    } catch (Exception e) {
    }
    addUidNameMethod = addUidName;
    try {
      WorkSource.class.getMethod("size", new Class[0]);
    } catch (Exception e) {
    }
    try {
      WorkSource.class.getMethod(
          "get", new Class[] {Integer.TYPE});
    } catch (Exception e) {
    }
    try {
      WorkSource.class.getMethod(
          "getName", new Class[] {Integer.TYPE});
    } catch (Exception e) {
    }
    // This lookup, like the two after it, runs only on API 28 (P) and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        WorkSource.class.getMethod(
            "createWorkChain", new Class[0]);
      } catch (Exception e) {
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        Class.forName("android.os.WorkSource$WorkChain")
            .getMethod("addNode",
                new Class[] {Integer.TYPE, String.class});
      } catch (Exception e) {
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        // setAccessible(true) is applied to the isEmpty Method object when the lookup succeeds.
        WorkSource.class.getMethod("isEmpty", new Class[0]).setAccessible(true);
      } catch (Exception e) {
      }
    }
  }
}
