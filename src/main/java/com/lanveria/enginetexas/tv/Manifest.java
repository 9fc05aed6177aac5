/*
 * Holds a custom permission name as a nested string constant.
 */
package com.lanveria.enginetexas.tv;

public final class Manifest { 
    public static final class permission { 
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
