/*
 * Wraps the service's single Paho client for bound callers. open replaces any existing client with
 * a new connection. The subscribe and unsubscribe methods turn names sent from the web page into
 * broker topic strings, and publishMessage sends on one of two topics chosen by the message text.
 * Every other call reads the client from MQTTService each time and fails when none exists, so open
 * must come first. Listeners go into the service's list, which its arrival callback walks for each
 * incoming message.
 */
package com.cyvirix.smartmeeting.service;

import android.os.Binder;

import com.cyvirix.smartmeeting.Interface.OnMQTTArrived;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Define an interface for the client to use this Service
 * 提供服务的客户端绑定
 */
public class MQTTBinder extends Binder {
    private final MQTTService mqttService;

    public MQTTBinder(MQTTService service) {
        mqttService = service;
    }

    //开启mqtt连接
    public void open(String uid ,String pwd, String host) throws MqttException {
        // Closing first means a second open does not leave an earlier client connected or
        // reconnecting alongside the new one; the old object stays in the service until connect
        // assigns the new client.
        if(mqttService.getClient() != null){
            close();
        }
        mqttService.connect(uid,pwd,host);

    }

    /**
     * 根据Web传来的名称订阅对应的MQTT主题
     */
    public void subscribeUpdate(String topic) throws MqttException {
        // The log cuts the first eight characters when the name is long enough; shorter names are
        // printed whole, so substring cannot throw here.
        System.out.println("update: " + (topic.length() >= 8 ? topic.substring(8,topic.length()) : topic));
        // Without a client the call fails with an MqttException before any topic is touched, so
        // subscribing before open reaches the caller as an MqttException rather than a
        // NullPointerException.
        if (mqttService.getClient() == null) {
            throw new MqttException(2);
        }
        if (topic.equals("topic_switch")) {//会议是否开始
            mqttService.getClient().subscribe("topicsChange", MQTTService.QOS);
        } else if (topic.equals("caseVote")) {//投票主题
            mqttService.getClient().subscribe("caseVote", MQTTService.QOS);
        } else if (topic.startsWith("voteMore")) {//voteMore主题
            mqttService.getClient().subscribe("voteMore/" + topic.substring(8, topic.length()), MQTTService.QOS);
        } else if(topic.equals("meetingChange"))//会议变化【开始.添加.删除】
             mqttService.getClient().subscribe("meetingChange",MQTTService.QOS);
        else if(topic.startsWith("newTopics")) { //是否有主题增加
            mqttService.getClient().subscribe("conTopicsChange/" + topic.substring(9,topic.length()),MQTTService.QOS);
        } else {
            mqttService.getClient().subscribe("topics/" + topic, MQTTService.QOS);
        }
    }

    /**
     * Maps names to broker topics exactly as subscribeUpdate does; only the log text differs.
     */
    public void subscribeJoin(String topic) throws MqttException {
        System.out.println("join: " + topic );
        if (mqttService.getClient() == null) {
            throw new MqttException(2);
        }
        if (topic.equals("topic_switch")) {//会议是否开始
            mqttService.getClient().subscribe("topicsChange", MQTTService.QOS);
        } else if (topic.equals("caseVote")) {//投票主题
            mqttService.getClient().subscribe("caseVote", MQTTService.QOS);
        } else if (topic.startsWith("voteMore")) {//voteMore主题
            mqttService.getClient().subscribe("voteMore/" + topic.substring(8, topic.length()), MQTTService.QOS);
        } else if(topic.equals("meetingChange"))//会议变化【开始.添加.删除】
            mqttService.getClient().subscribe("meetingChange",MQTTService.QOS);
        else if(topic.startsWith("newTopics")) { //是否有主题增加
            mqttService.getClient().subscribe("conTopicsChange/" + topic.substring(9,topic.length()),MQTTService.QOS);
        } else {
            mqttService.getClient().subscribe("topics/" + topic, MQTTService.QOS);
        }
    }

    /**
     * Needs the same web name that was subscribed, since the same mapping rebuilds the topic
     * string; voteMore12 unsubscribes voteMore/12.
     */
    public void unsubscribeUpdate(String topic) throws MqttException {
        System.out.println("unUpdate: " + topic);
        if (mqttService.getClient() == null) {
            throw new MqttException(2);
        }
        if (topic.equals("topic_switch")) {//会议是否开始
            mqttService.getClient().unsubscribe("topicsChange");
        } else if (topic.equals("caseVote")) {//投票主题
            mqttService.getClient().unsubscribe("caseVote");
        } else if (topic.startsWith("voteMore")) {//voteMore主题
            mqttService.getClient().unsubscribe("voteMore/" + topic.substring(8, topic.length()));
        } else if(topic.equals("meetingChange"))//会议变化【开始.添加.删除】
            mqttService.getClient().unsubscribe("meetingChange");
        else if(topic.startsWith("newTopics")) { //是否有主题增加
            mqttService.getClient().unsubscribe("conTopicsChange/" + topic.substring(9,topic.length()));
        } else {
            mqttService.getClient().unsubscribe("topics/" + topic);
        }
    }
    public void unsubscribeJoin(String topic) throws MqttException {
        System.out.println("unJoin: " + topic);
        if (mqttService.getClient() == null) {
            throw new MqttException(2);
        }
        if (topic.equals("topic_switch")) {//会议是否开始
            mqttService.getClient().unsubscribe("topicsChange");
        } else if (topic.equals("caseVote")) {//投票主题
            mqttService.getClient().unsubscribe("caseVote");
        } else if (topic.startsWith("voteMore")) {//voteMore主题
            mqttService.getClient().unsubscribe("voteMore/" + topic.substring(8, topic.length()));
        } else if(topic.equals("meetingChange"))//会议变化【开始.添加.删除】
            mqttService.getClient().unsubscribe("meetingChange");
        else if(topic.startsWith("newTopics")) { //是否有主题增加
            mqttService.getClient().unsubscribe("conTopicsChange/" + topic.substring(9,topic.length()));
        } else {
            mqttService.getClient().unsubscribe("topics/" + topic);
        }
    }
    /**
     * 根据消息内容发布到对应的MQTT主题
     */
    public void publishMessage(String topic,MqttMessage mqttMessage) throws MqttException {
        System.out.println("MqttMessage:  "+mqttMessage.toString());
        if (mqttService.getClient() == null)
            throw new MqttException(2);
        // The message text selects the action. voteMore publishes that message to voteMore/ plus
        // topic. meetingChanged publishes the topic argument itself as the payload on
        // meetingChange, so topic 7 sends 7. Any other text is dropped without error.
        if(mqttMessage.toString().equals("voteMore"))
            mqttService.getClient().publish("voteMore/" + topic,mqttMessage);
        else if(mqttMessage.toString().equals("meetingChanged"))//会议变化【开始.添加.删除】
            mqttService.getClient().publish("meetingChange",new MqttMessage(topic.getBytes()));
    }

    //添加监听MQTTMessage的回调接口
    public void addOnMQTTMessage(OnMQTTArrived onMQTTArrived) {
        // The list is a CopyOnWriteArrayList, so listeners can be added or removed while an
        // arrival is being dispatched; adding one listener twice makes it called twice per
        // message.
        mqttService.mqttMessages.add(onMQTTArrived);
    }

    //删除监听MQTTMessage的回调接口
    public void removeOnMQTTMessage(OnMQTTArrived onMQTTArrived) {
        mqttService.mqttMessages.remove(onMQTTArrived);
    }

    //断开客户端连接
    public void close() {
        // Paho will not close a connected client, so it must be disconnected first. A client whose
        // connection was lost or never made is closed too, which ends its reconnect attempts.
        if (mqttService.getClient() != null) {
            try {
                if (mqttService.getClient().isConnected()) {
                    mqttService.getClient().disconnect();
                }
                mqttService.getClient().close();
            } catch (MqttException e) {
                // Failures are only printed, so onDestroy and open carry on even when the old
                // client cannot be shut down.
                e.printStackTrace();
            }
        }
    }

}
