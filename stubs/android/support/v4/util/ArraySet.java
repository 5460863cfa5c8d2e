/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves:
 * a set handed on to the JDK's HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
