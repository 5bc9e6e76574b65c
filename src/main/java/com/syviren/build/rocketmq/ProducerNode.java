/*
 * Builds one RocketMQ producer in the application-name group as soon as Spring has injected the
 * name-server address, and starts it there so send works from the first call; destroy shuts it
 * down when the context closes.
 */
package com.syviren.build.rocketmq;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The started producer that every message of this service goes out through.
 */
@Component
public class ProducerNode implements InitializingBean, DisposableBean {

    @Value("${spring.application.name}")
    private String group;

    @Value("${rocketmq.name-server}")
    private String nameServer;

    private DefaultMQProducer producer;

    @Override
    public void afterPropertiesSet() throws Exception {
        producer = new DefaultMQProducer(group);
        producer.setNamesrvAddr(nameServer);
        producer.start();
    }

    /**
     * Blocks until the broker answers; send errors reach the caller, since nothing is caught here.
     */
    public SendResult send(Message message) throws Exception {
        return producer.send(message);
    }

    @Override
    public void destroy() {
        producer.shutdown();
    }
}
