/*
 * Forwards permission callbacks from Permissions4M to a PresentInfoActivity. Only a grant for
 * request code 10, 11 or 12 is passed on, to target.granted with the same code. The denied,
 * rationale and intent callbacks do nothing.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class PresentInfoActivity$$PermissionsProxy implements PermissionsProxy<PresentInfoActivity> {

    @Override
    public void intent(PresentInfoActivity target, int requestCode, Intent intent) {
    }

    @Override
    public void granted(PresentInfoActivity target, int requestCode) {
        // A code other than 10, 11 or 12 falls through with no action, so a new request code in
        // the activity reaches granted only once it has a case here.
        switch (requestCode) {
            case 10:
                target.granted(10);
                break;
            case 11:
                target.granted(11);
                break;
            case 12:
                target.granted(12);
                break;
        }
    }

    @Override
    public void denied(PresentInfoActivity target, int requestCode) {
    }

    @Override
    public void rationale(PresentInfoActivity target, int requestCode) {
    }

    @Override
    public boolean customRationale(PresentInfoActivity target, int requestCode) {
        return false;
    }

    @Override
    public void startSyncRequestPermissionsMethod(PresentInfoActivity target) {
        Permissions4M.requestPermission(target, "null", 0);
    }

}
