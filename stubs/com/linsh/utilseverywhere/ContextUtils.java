// Stand-in for the utilseverywhere library's ContextUtils (not served): system services from the running
// application's context.
package com.linsh.utilseverywhere;

import android.app.Application;

public class ContextUtils {
    public static Object getSystemService(String name) {
        return getContext().getSystemService(name);
    }

    private static Application getContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
