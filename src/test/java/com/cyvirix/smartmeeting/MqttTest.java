/*
 * Tests the MQTT path end to end. An in-process Moquette broker on a free local port records each
 * subscribe, unsubscribe and publish it sees. Each test opens a WebViewActivity, binds a real
 * MQTTService through Host and drives it with JSON sent through the page's message bridge.
 * Messages published to the broker come back through the service's listeners and reach the page as
 * a javascript: URL. The broker and seen are shared by all tests, so seen is cleared in setup and
 * between checks, while each test instance gets its own arrived.
 */
package com.cyvirix.smartmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.cyvirix.smartmeeting.service.MQTTBinder;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    static Server broker;
    static String host;
    /** What the broker saw: "+topic" subscribed, "-topic" unsubscribed, "topic=payload" published. */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    ActivityController<WebViewActivity> controller;
    WebViewActivity page;
    MQTTBinder binder;
    /** Topics the service handed to its listeners, recorded after the page's own listener. */
    final List<String> arrived = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startBroker() throws Exception {
        int port = freePort();
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        // Turning off telemetry and disk persistence keeps the broker in memory only.
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("persistence_enabled", "false");
        broker = new Server();
        // getID and onSessionLoopError are needed by the handler; only the three message hooks
        // record anything.
        broker.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            public String getID() { return "seen"; }
            public void onSessionLoopError(Throwable error) { }
            public void onSubscribe(InterceptSubscribeMessage msg) { seen.add("+" + msg.getTopicFilter()); }
            public void onUnsubscribe(InterceptUnsubscribeMessage msg) { seen.add("-" + msg.getTopicFilter()); }
            public void onPublish(InterceptPublishMessage msg) {
                seen.add(msg.getTopicName() + "=" + msg.getPayload().toString(StandardCharsets.UTF_8));
                // The base handler runs only after the payload has been read into seen.
                super.onPublish(msg);
            }
        }));
        host = "tcp://127.0.0.1:" + port;
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port; the socket closes on return so the broker
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
    }

    @Before
    public void openPageThenBind() {
        // The page is built before the binder exists, so the binder reaches a page that is already
        // running, and the page's listener ends up ahead of the one added below.
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        page = controller.get();
        binder = Host.bindMqtt();
        // Advances the main looper by 20 ms so that tasks posted on binding with a short delay run
        // before the test listener is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        binder.addOnMQTTMessage((topic, message) -> arrived.add(topic));
        // Drops entries left by earlier tests on the shared broker.
        seen.clear();
    }

    @After
    public void close() {
        // Runs after every test, failed ones included, because the broker outlives each test
        // instance.
        binder.close();
    }

    void send(String json) {
        Host.message(page).send(json);
    }

    void open() {
        // Sends host, uid and pwd; the first test shows that without a host key no client is
        // created.
        send("{\"typeName\":\"mqtt_open\",\"uid\":\"u\",\"pwd\":\"p\",\"host\":\"" + host + "\"}");
    }

    void subscription(String typeName, String fakeName, String action) {
        // typeName picks subscribe or unsubscribe, fakeName is the page-side name mapped to a
        // topic, and action is join or update.
        send("{\"typeName\":\"" + typeName + "\",\"fakeName\":\"" + fakeName + "\",\"action\":\"" + action + "\"}");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about five seconds, then asserts, so a timeout fails
        // the test instead of passing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void openConnectsAndASecondOpenClosesTheFirst() throws Exception {
        send("{\"typeName\":\"mqtt_open\",\"uid\":\"u\",\"pwd\":\"p\"}");
        // With no host the open does nothing, and the service still has no client.
        assertNull(Host.service.getClient());
        String nowhere = "tcp://127.0.0.1:" + freePort();
        // Opening a port nobody listens on throws, yet the service keeps the client that failed.
        assertThrows(MqttException.class, () -> binder.open("u", "p", nowhere));
        MqttClient failed = Host.service.getClient();
        open();
        MqttClient first = Host.service.getClient();
        assertTrue(first.isConnected());
        // The next open closed the failed client, so connecting it again reports
        // REASON_CODE_CLIENT_CLOSED rather than a network error.
        assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, assertThrows(MqttException.class, failed::connect).getReasonCode());
        // A second open disconnects the first client before connecting a new one.
        open();
        assertFalse(first.isConnected());
        assertTrue(Host.service.getClient().isConnected());
    }

    @Test
    public void subscribedMessagesReachThePageUntilUnsubscribedOrDestroyed() throws Exception {
        open();
        subscription("mqtt_subscribe", "a1", "join");
        subscription("mqtt_subscribe", "b2", "update");
        MqttClient publisher = new MqttClient(host, "publisher", new MemoryPersistence());
        publisher.connect();
        // 71 bytes encode to 96 Base64 characters, past the 76 at which Base64.DEFAULT inserts a
        // newline, so lastMessage's line-break check covers the encoding the page receives.
        String hello = String.join(" ", Collections.nCopies(12, "hello"));
        publisher.publish("topics/a1", hello.getBytes(), 0, false);
        // arrived records after the page's listener, so once topics/a1 appears the page's listener
        // has run; idling then delivers the call it posted.
        await(() -> arrived.contains("topics/a1"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = Host.lastMessage(page);
        assertEquals("mqtt_arrived", message.getString("typeName"));
        assertEquals("topics/a1", message.getString("topic"));
        // The payload reaches the page Base64-encoded in the message field.
        assertEquals(hello, new String(Base64.decode(message.getString("message"), Base64.DEFAULT)));

        subscription("mqtt_unsubscribe", "a1", "join");
        arrived.clear();
        publisher.publish("topics/a1", "late".getBytes(), 0, false);
        // b2 is published after late on the same client, so waiting for b2 gives late time to
        // arrive, and the exact list shows it never did.
        publisher.publish("topics/b2", "mark".getBytes(), 0, false);
        await(() -> arrived.contains("topics/b2"));
        assertEquals(Collections.singletonList("topics/b2"), arrived);

        shadowOf(Looper.getMainLooper()).idle();
        String before = Host.url(page);
        // After the page is destroyed the subscription stays live and the service still hands gone
        // to its listeners, but the page's URL does not change.
        controller.pause().stop().destroy();
        arrived.clear();
        publisher.publish("topics/b2", "gone".getBytes(), 0, false);
        await(() -> arrived.contains("topics/b2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, Host.url(page));
        publisher.disconnect();
        publisher.close();
    }

    @Test
    public void publishSendsVoteMoreAndMeetingChangedAndDropsOthers() throws Exception {
        open();
        send("{\"typeName\":\"mqtt_publish\",\"Id\":\"7\",\"message\":\"voteMore\"}");
        send("{\"typeName\":\"mqtt_publish\",\"Id\":\"8\",\"message\":\"hello\"}");
        send("{\"typeName\":\"mqtt_publish\",\"Id\":\"9\",\"message\":\"meetingChanged\"}");
        // Publishes from one client arrive in order, so waiting for the last one is enough.
        // voteMore goes to voteMore/<Id> with payload voteMore, meetingChanged goes to
        // meetingChange with the Id as payload, and hello is not published at all.
        await(() -> seen.contains("meetingChange=9"));
        assertEquals(Arrays.asList("voteMore/7=voteMore", "meetingChange=9"), seen);
    }

    @Test
    public void pageNamesMapToTopicsAndEachUnsubscribeMeetsItsSubscribe() throws Exception {
        open();
        // Each pair is a page name and its broker topic: voteMore<n> maps to voteMore/<n>,
        // newTopics<n> to conTopicsChange/<n>, topic_switch to topicsChange, and a plain name such
        // as a1 to topics/a1.
        String[][] names = {{"topic_switch", "topicsChange"}, {"caseVote", "caseVote"},
                {"voteMore12", "voteMore/12"}, {"meetingChange", "meetingChange"},
                {"newTopics5", "conTopicsChange/5"}, {"a1", "topics/a1"}};
        // Both actions have to map every name to the same topics.
        for (String action : new String[] {"join", "update"}) {
            Set<String> expected = new HashSet<>();
            for (String[] name : names) {
                subscription("mqtt_subscribe", name[0], action);
                subscription("mqtt_unsubscribe", name[0], action);
                expected.add("+" + name[1]);
                expected.add("-" + name[1]);
            }
            // Waiting on the size works because seen was empty at the start of the round.
            // Comparing sets ignores the order in which the broker reports entries.
            await(() -> seen.size() >= expected.size());
            assertEquals(action, expected, new HashSet<>(seen));
            seen.clear();
        }
    }

    @Test
    public void callsBeforeOpenFailWithCode2AndThrowNothingToThePage() {
        // Before mqtt_open each of the five binder calls throws, and each carries reason code 2.
        List<MqttException> errors = Arrays.asList(
                assertThrows(MqttException.class, () -> binder.subscribeJoin("a1")),
                assertThrows(MqttException.class, () -> binder.subscribeUpdate("a1")),
                assertThrows(MqttException.class, () -> binder.unsubscribeJoin("a1")),
                assertThrows(MqttException.class, () -> binder.unsubscribeUpdate("a1")),
                assertThrows(MqttException.class, () -> binder.publishMessage("7", new MqttMessage("voteMore".getBytes()))));
        for (MqttException error : errors) {
            assertEquals(2, error.getReasonCode());
        }
        // The same calls made through the page bridge must not throw, so these sends end the test
        // with no assertion.
        subscription("mqtt_subscribe", "a1", "join");
        send("{\"typeName\":\"mqtt_publish\",\"Id\":\"7\",\"message\":\"voteMore\"}");
    }
}
