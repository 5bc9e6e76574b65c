/*
 * Starts a RocketMQ push consumer once the application is up, turns each received message body
 * into text and passes it to dispatch, and shuts the consumer down when the context closes.
 * dispatch parses the body as JSON and picks the handler from the Spring-built map by the cmd
 * value, so a new handler needs only a bean with the matching name. Every batch is reported as
 * consumed, whatever dispatch did with its messages.
 */
package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Receives the messages of topic ws_node whose tag is this service's name and hands each to the
 * IMessageProcessorCmd bean named after its cmd ("$0103" -> "subscribeCmd0103"), one message at a time.
 */
@Component
public class ConsumerNode implements ApplicationRunner, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerNode.class);

    @Value("${spring.application.name}")
    private String tag;

    @Value("${rocketmq.name-server}")
    private String nameServer;

    /**
     * Spring fills this with every IMessageProcessorCmd bean, keyed by bean name, which is the key
     * dispatch builds.
     */
    @Autowired
    private Map<String, IMessageProcessorCmd> processors;

    /**
     * Stays null until run executes, which is why destroy checks it.
     */
    private DefaultMQPushConsumer consumer;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The consumer group is the application name, the same value used as the subscription tag.
        consumer = new DefaultMQPushConsumer(tag);
        consumer.setNamesrvAddr(nameServer);
        // One consume thread: the handlers read rows and write them back whole, so messages that
        // arrive together are handled one after another.
        consumer.setConsumeThreadMin(1);
        consumer.setConsumeThreadMax(1);
        consumer.subscribe("ws_node", tag);
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            for (MessageExt msg : msgs) {
                dispatch(new String(msg.getBody(), StandardCharsets.UTF_8));
            }
            // Returned even when dispatch dropped a message or failed on it, so no message is
            // redelivered.
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
    }

    private void dispatch(String body) {
        try {
            JSONObject msgBody = JSON.parseObject(body);
            // For cmd "$0103", substring(1) gives "0103" and the key "subscribeCmd0103"; a missing
            // cmd yields null and an empty one makes substring throw, and both end in the catch
            // below.
            IMessageProcessorCmd processor = processors.get("subscribeCmd" + msgBody.getString("cmd").substring(1));
            if (processor == null) {
                logger.warn("no processor for message, dropped: " + body);
                return;
            }
            processor.process(msgBody);
        } catch (Exception e) {
            // Logging and swallowing the error keeps one bad message from stopping the rest of the
            // batch.
            logger.error("message failed: " + body, e);
        }
    }

    @Override
    public void destroy() {
        if (consumer != null) {
            consumer.shutdown();
        }
    }
}
