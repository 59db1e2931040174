// Stand-in for the Permissions4M library (com.joker.*), which no package registry serves.
package com.joker.api;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Requests one permission for an activity. When the permission is already held, the activity's
 * {@code <ClassName>$$PermissionsProxy} is loaded by reflection and its granted(target, code) is
 * called; otherwise Android is asked for the permission and the result goes to the activity's
 * onRequestPermissionsResult.
 */
public class Permissions4M {

    public static Request get(Activity activity) {
        return new Request(activity);
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        get(activity).requestPermission(permission).requestCode(requestCode).request();
    }

    public static class Request {
        private final Activity activity;
        private String permission;
        private int requestCode;

        Request(Activity activity) {
            this.activity = activity;
        }

        /**
         * This stand-in always asks Android when the permission is missing, which is what a
         * forced request does, so the flag changes nothing.
         */
        public Request requestForce(boolean force) {
            return this;
        }

        public Request requestPermission(String permission) {
            this.permission = permission;
            return this;
        }

        public Request requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        @SuppressWarnings("unchecked")
        public void request() {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                PermissionsProxy<Activity> proxy = (PermissionsProxy<Activity>) findproxy(activity);
                proxy.granted(activity, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }
    }

    private static PermissionsProxy<?> findproxy(Activity activity) {
        String name = activity.getClass().getName() + "$$PermissionsProxy";
        try {
            Class<?> clazz = Class.forName(name, true, activity.getClass().getClassLoader());
            return (PermissionsProxy<?>) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No permissions proxy " + name, e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Cannot create permissions proxy " + name, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot create permissions proxy " + name, e);
        }
    }
}
