/*
 * Records where the native effect plugin libraries live and registers each path with
 * XEffectJniUtils. It also combines the plugin's mounted state, reported by
 * XEffectJniUtils.isSetup, with per-instance permission flags. The path fields are static and
 * shared across all instances. The two permission flags belong to each instance.
 */
package com.lanranex.utils;

import effect.XEffectJniUtils;

public final class PluginUtils {

    private final static String TAG = "ZC_JAVA_PluginUtils";
    private static String PLUGIN_LIB_PATH_MAIN = null;
    private static String PLUGIN_LIB_PATH_SECONDARY = null;
    private static boolean isPluginBuildin = false;
    private static boolean isTried = false;
    private static boolean isPluginDownloaded = false;
    private static String BUILDIN_LIB_NAME = "effect_Effects";
    private boolean isAllowablePuQing = false;
    private boolean isAllowablePlay = false;

    public void setAllowablePuQing(boolean b) {
        isAllowablePuQing = b;
    }

    /**
     * Permission is stored only while the plugin is mounted. Otherwise the flag is forced to false
     * and false is returned.
     */
    public boolean setAllowablePluginPlay(boolean b) {
        if (isPluginMounted()) {
            isAllowablePlay = b;
            return true;
        } else {
            isAllowablePlay = false;
        }
        return false;
    }

    /**
     * Every load error is swallowed, so a missing library goes unreported here.
     */
    public static void loadFileInfoLibFirst() {
        try {
            System.loadLibrary("fileinfo");
        } catch (UnsatisfiedLinkError err) {
        } catch (Throwable t) {
        }
    }

    /**
     * Permission alone is not enough; the plugin must also be mounted at the moment of the call.
     */
    public boolean isPluginUseable() {
        return isPluginMounted() && isAllowablePuQing;
    }

    public boolean isUseablePluginPlay() {
        return isPluginMounted() && isAllowablePlay;
    }

    /**
     * Each call also adds the path to the JNI search list, not just to the stored field.
     */
    public static void setMainLibraryPath(String path) {
        PLUGIN_LIB_PATH_MAIN = path;
        XEffectJniUtils.addSearchPath(PLUGIN_LIB_PATH_MAIN);
    }

    public static void setSecondaryLibraryPath(String path) {
        PLUGIN_LIB_PATH_SECONDARY = path;
        XEffectJniUtils.addSearchPath(PLUGIN_LIB_PATH_SECONDARY);
    }

    /**
     * When the built-in flag is set, both path getters return the built-in library name instead of
     * a path.
     */
    public static String getMainLibraryPath() {
        return isPluginBuildin ? BUILDIN_LIB_NAME : PLUGIN_LIB_PATH_MAIN;
    }

    public static String getSecondaryLibraryPath() {
        return isPluginBuildin ? BUILDIN_LIB_NAME : PLUGIN_LIB_PATH_SECONDARY;
    }

    public static boolean isPluginMounted() {
        return XEffectJniUtils.isSetup();
    }
}
