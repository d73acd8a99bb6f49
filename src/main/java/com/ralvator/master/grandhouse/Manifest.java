/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ralvator.master.grandhouse;

public final class Manifest {
    public static final class permission {
public static final String C2D_MESSAGE="com.ralvator.master.grandhouse.permission.C2D_MESSAGE"; }
}
