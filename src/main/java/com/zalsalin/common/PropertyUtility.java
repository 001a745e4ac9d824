/*
 * Loads the cmsdk_config.properties file from the classpath once, when the class initialises, and
 * serves its app_host and postfix entries from it.
 */
package com.zalsalin.common;

import java.util.Properties;

/**
 * 配置文件工具类
 * 
 *
 */
public class PropertyUtility
{
    /** 文件名称 **/
    private static final String FILE_NAME = "com/cmsdk_config.properties";

    private static Properties prop;
    static
    {
        try
        {
            prop = new Properties();
            // If the resource is absent or unreadable, the exception is only logged and prop stays
            // an empty Properties, so both getters return null.
            prop.load(PropertyUtility.class.getClassLoader()
                    .getResourceAsStream(FILE_NAME));
        }
        catch (Exception e)
        {
            AppLogger.w(e.getMessage());
        }
    }

    /*get the host name*/
    public static String getAppHost()
    {
    	return  prop == null ? "": prop.getProperty("app_host");
    }
    
    /*get the postfix*/
    public static String getPostfix()
    {
    	return  prop == null ? "": prop.getProperty("postfix");
    }
}
