/*
 * Keeps the latest register, login and UA responses in static fields shared across the whole
 * process; each setter replaces its field and the matching getter returns it, or null until it is
 * first set.
 */
package com.zalsalin.looklook;

import com.zalsalin.looklook.common.gson.GsonResponse3;

public final class AppState {
    private static GsonResponse3.uaResponse uaResponse;

    /**
     * 注册界面数据
     */
    private static GsonResponse3.registerResponse registerResponse;

    public static GsonResponse3.registerResponse getRegisterResponse() {
        return registerResponse;
    }

    public static void setRegisterResponse(Object object) {
        // The cast makes an object of another type throw ClassCastException here, while null
        // passes through and clears the field.
        AppState.registerResponse = (GsonResponse3.registerResponse) object;
    }

    /**
     * 登录界面数据
     */
    private static GsonResponse3.loginResponse loginResponse;

    public static GsonResponse3.loginResponse getLoginResponse() {
        return loginResponse;
    }

    public static void setLoginResponse(Object object) {
        AppState.loginResponse = (GsonResponse3.loginResponse) object;
    }

    public static GsonResponse3.uaResponse getUaResponse() {
        return uaResponse;
    }

    public static void setUaResponse(Object object) {
        AppState.uaResponse = (GsonResponse3.uaResponse) object;
    }

    private AppState() {

    }


}
