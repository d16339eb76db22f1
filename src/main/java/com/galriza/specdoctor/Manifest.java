/*
 * Declares the custom push-message permission name as a string constant.
 */
package com.galriza.specdoctor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.galriza.specdoctor.permission.JPUSH_MESSAGE";
    }
}
