// Stand-in for the Permissions4M library (com.joker.*), which no package registry serves.
package com.joker.api;

import android.content.Intent;

/**
 * Implemented by each {@code <ClassName>$$PermissionsProxy} class; forwards permission callbacks
 * to the target.
 */
public interface PermissionsProxy<T> {

    void intent(T target, int requestCode, Intent intent);

    void granted(T target, int requestCode);

    void denied(T target, int requestCode);

    void rationale(T target, int requestCode);

    boolean customRationale(T target, int requestCode);

    void startSyncRequestPermissionsMethod(T target);
}
