/*
 * Reads static int fields and calls public methods by name through reflection, so camera APIs that
 * may be absent can be reached without linking to them directly. Lookup failures and invocation
 * errors are printed rather than thrown, and callers receive a sentinel value instead.
 * getSupportedVideoSizes builds on callReturnMethod and casts its untyped result.
 */
package com.lanranex.utils;

import android.hardware.Camera;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 通过反射加载的类使用示例:
 * JavaReflect.callReturnMethod(mCameraHandle,"setParameters",params);
 * List<Camera.Size> videoSizes =JavaReflect.getSupportedVideoSizes(params);
 */
public class JavaReflect {
    private static final boolean DEBUG = true;
    private static final String TAG = "ZC_JAVA_JavaReflect";

    /**
     * @param beanClass 该类代表的是一个类class对象，一般用来传递一个.class文件；
     * @param filedName
     */
    public static Object getPropertyValueByName(Class beanClass, String filedName) {
        if (DEBUG)
            Log.i(TAG, "[getPropertyValueByName] filedName:" + filedName + ",beanClass:" + beanClass);
        // The result is the boxed Integer -1 when no declared field has this name or the field
        // cannot be read.
        Object obj = -1;
        Field[] fs = beanClass.getDeclaredFields();//私有的也可取得，但不能获得继承的字段
        for (Field f : fs) {
            if (f.getName().equals(filedName)) {
                try {
                    f.setAccessible(true);
                    // The Class object is passed as the instance; reflection ignores the instance
                    // argument for static fields.
                    obj = f.getInt(beanClass);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    obj = -1;
                }
                break;
            }
        }
        return obj;
    }

    public static Object callReturnMethod(Object object, String methodName, Object... args) {
        if (DEBUG) {
            Log.i(TAG, "[callReturnMethod] object：" + object + ",methodName:" + methodName);
        }
        Object obj = null;
        Method[] methods = object.getClass().getMethods();//只能获取public方法，包括继承的公有方法和实现的接口的公有方法。
        for (Method m : methods) {
            // Any public method whose name ends with methodName is invoked with the same
            // arguments, so several methods may run.
            if (m.getName().endsWith(methodName)) {
                try {
                    m.setAccessible(true);
                    obj = m.invoke(object, args);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        // Holds the result of the last call that returned normally, or null if no call did.
        return obj;
    }

    @SuppressWarnings("unchecked")
    public static List<Camera.Size> getSupportedVideoSizes(Camera.Parameters params) {
        List<Camera.Size> videoSizes = null;
        // Returns null when no matching method exists, the call fails, or the call itself returns
        // null.
        Object objvideoSizes = callReturnMethod(params, "getSupportedVideoSizes");
        if (objvideoSizes != null) {
            videoSizes = (List<Camera.Size>) objvideoSizes;
        }
        return videoSizes;
    }
}
