package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the iFlytek speech SDK, which no registry serves. It holds only the member the app
 * calls, and keeps the parameters it is given; it does no speech work.
 */
public class SpeechUtility {
    public static Context context;
    public static String params;

    public static SpeechUtility createUtility(Context context, String params) {
        SpeechUtility.context = context;
        SpeechUtility.params = params;
        return new SpeechUtility();
    }
}
