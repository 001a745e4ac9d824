/*
 * Generated permission name constants for a Baidu location service permission and this app's own
 * JPush message permission.
 */
package com.zalsalin.looklook;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String JPUSH_MESSAGE="com.zalsalin.looklook.permission.JPUSH_MESSAGE";
    }
}
