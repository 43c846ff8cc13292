/*
 * Default no-op handler for activity results; subclasses override onResult to react.
 */
package com.cyvirix.smartmeeting.Interface;

import android.content.Intent;

public class OnResultListener {
    public void onResult(int requestCode, int resultCode, Intent data) { }
}
