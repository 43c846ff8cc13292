/*
 * Callback for one MQTT message, given its topic and raw payload bytes.
 */
package com.cyvirix.smartmeeting.Interface;

public interface OnMQTTArrived {
    void onArrived(String topic, byte[] message);
}
