/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.gm99.kd;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE ="com.gm99.kd.permission.C2D_MESSAGE";
    }
}
