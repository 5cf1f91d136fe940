/*
 * Holds this app's custom C2D_MESSAGE permission name as a constant.
 */
package kr.or.pridazo.wifionoff4me;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kr.or.pridazo.wifionoff4me.permission.C2D_MESSAGE";
    }
}
