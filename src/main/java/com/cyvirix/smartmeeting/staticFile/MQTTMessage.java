/*
 * Turns JSON commands from the web page into calls on the MQTT binder held by the application.
 * mqtt_open connects, and mqtt_subscribe and mqtt_unsubscribe pass fakeName to the join or update
 * variant chosen by action. mqtt_publish sends the message text with Id as the topic argument.
 * Commands that arrive before the binder is set are dropped silently.
 */
package com.cyvirix.smartmeeting.staticFile;

import android.content.SharedPreferences;

import com.cyvirix.smartmeeting.Interface.MessageListener;
import com.cyvirix.smartmeeting.WebViewActivity;
import com.cyvirix.smartmeeting.service.MQTTBinder;
import com.cyvirix.smartmeeting.util.MainApplication;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MQTTMessage implements MessageListener {

    private SharedPreferences sharedPreferences;

    //获取从Web传过来的MQTT的相关的数据，进行json的数据分析
    @Override
    public void onMessage(WebViewActivity activity, JSONObject json) {
        MQTTBinder mqttBinder = MainApplication.getInstance().getMqttBinder();
        //如果没有typeName或者MQTT服务没有绑定,直接退出
        if (!json.has("typeName")) {
            return;
        }
        if (mqttBinder == null) {
            return;
        }
        String typeName, uid, pwd, host;
        try {
            typeName = json.getString("typeName");
            //判断类型
            // 有四种情景 open 连接 subscribe 订阅主题 unsubscribe 取消订阅 publish 发布内容

            if (typeName.equals("mqtt_open")) {
                //用Web传来的账号、密码和地址连接Broker
                uid = json.getString("uid");
                pwd = json.getString("pwd");
                host = json.getString("host");
                System.out.println("Uid: " + uid + "  Host: "+host);
                mqttBinder.open(uid, pwd, host);
            } else if (typeName.equals("mqtt_subscribe")) {
                String fakeName = json.getString("fakeName");
                String action = json.getString("action");
                System.out.println("fakeName: " + fakeName);
                // Any action other than join selects the update variant; a missing action throws
                // and nothing is subscribed.
                if("join".equals(action)) {
                    mqttBinder.subscribeJoin(fakeName);
                } else {
                    mqttBinder.subscribeUpdate(fakeName);
                }
            } else if (typeName.equals("mqtt_unsubscribe")) {
                String fakeName = json.getString("fakeName");
                String action = json.getString("action");
                if("join".equals(action)) {
                    mqttBinder.unsubscribeJoin(fakeName);
                } else {
                    mqttBinder.unsubscribeUpdate(fakeName);
                }
            } else if (typeName.equals("mqtt_publish")) {
                // The message text decides the publish: message voteMore with Id 3 goes to
                // voteMore/3, while meetingChanged sends 3 on meetingChange.
                mqttBinder.publishMessage(json.getString("Id"),new MqttMessage(json.getString("message").getBytes()));
            }
        } catch (Exception e) {
            // JSON and MQTT failures alike are only printed; the page gets no reply, so it cannot
            // tell that a command failed.
            e.printStackTrace();
        }

    }
}
