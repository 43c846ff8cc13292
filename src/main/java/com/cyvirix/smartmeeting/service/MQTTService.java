package com.cyvirix.smartmeeting.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cyvirix.smartmeeting.Interface.OnMQTTArrived;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/*
这个服务负责MQTT的连接，订阅主题收到的消息都在这里接收，
再分发给已注册的回调接口 */
public class MQTTService extends Service {
    //创建MQTT客户端
    MqttClient client;

    //回调接口的list【方便于在不同的地方添加回调】
    List<OnMQTTArrived> mqttMessages = new CopyOnWriteArrayList<>();

    /**
     * This class never assigns HOST; connect takes the host as a parameter.
     */
    String HOST;//Broker.

    /**
     * QoS 0 means at most once delivery, with no acknowledgement or redelivery.
     */
    final static int QOS = 0;//服务质量的等级.

    final static String TAG = "MQTTService";

    //创建MQTTBinder.
    MQTTBinder mqttBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MQTT SERVICE------>onCreate()");
        mqttBinder = new MQTTBinder(this);
    }

    @Override
    public void onDestroy() {
        mqttBinder.close();
        super.onDestroy();
    }

    /**
     * A new random client id and in-memory persistence mean nothing carries over from an earlier
     * connection. Failures, including a null pwd, are printed and thrown; client is already set by
     * then, so getClient() may return a client that is not connected; close releases it.
     */
    public void connect(String username, String pwd,String host) throws MqttException {
        //随机客户端ID
        String clientId = UUID.randomUUID().toString();
        try {
            client = new MqttClient(host, clientId, new MemoryPersistence());

            //MQTT设置选项
            MqttConnectOptions options = new MqttConnectOptions();

            //每次连接都使用新的会话
            options.setCleanSession(true);

            //authentication.
            options.setUserName(username);
            options.setPassword(pwd.toCharArray());

            //超时等待时间（秒）
            options.setConnectionTimeout(10);

            //保活间隔（秒）
            options.setKeepAliveInterval(60);
            //设置自动重连.
            options.setAutomaticReconnect(true);

            //client的设置
            client.setCallback(new MqttCallback() {
                //失去连接时回调
                @Override
                public void connectionLost(Throwable cause) {
                    System.out.println("connectionLost: " + cause);

                }


                //消息到达时会回调
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    System.out.println("topic:" + topic);
                    System.out.println("Qos:" + message.getQos());
                    System.out.println("MqttMessage:" + message);

                    // Each listener gets the topic and the raw payload, in the order it was added,
                    // on the client's callback thread rather than the UI thread.
                    for (OnMQTTArrived mqttMessage : mqttMessages) {
                        mqttMessage.onArrived(topic, message.getPayload());
                    }

                }

                //消息发送完成时回调
                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    System.out.println("deliveryComplete---------" + token.isComplete());
                }
            });
            // This blocks until connected or until the 10 second timeout.
            client.connect(options);
        } catch (Exception e) {
            e.printStackTrace();
            throw new MqttException(e);
        }

    }

    /**
     * When binding to the service, we return the MQTTBinder
     * for controlling the MQTT client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mqttBinder;
    }

    public MqttClient getClient() {
        return client;
    }
}
