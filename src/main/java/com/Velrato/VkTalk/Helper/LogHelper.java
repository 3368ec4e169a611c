/*
 * Holds a static profiling entry point whose body is empty, so calls have no effect.
 */
package com.Velrato.VkTalk.Helper;

import java.util.Date;

public class LogHelper {

    public static void addProfile(String methodName, Date startTime) {
    }

}
