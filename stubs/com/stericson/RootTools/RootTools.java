/*
 * Stand-in for the RootTools library, which no registry here serves: only the member that Entries uses.
 */
package com.stericson.RootTools;

public class RootTools {
    public static boolean debugMode = false;
}
