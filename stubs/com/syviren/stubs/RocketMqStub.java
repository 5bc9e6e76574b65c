// Host starter, not part of the service: the real RocketMQ 4.9.7 name server and broker, in-process.
package com.syviren.stubs;

import java.io.File;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.springframework.util.FileSystemUtils;

/**
 * Host starter, not part of the service: the real RocketMQ 4.9.7 name server (127.0.0.1:9876)
 * and broker (127.0.0.1:10911) in this JVM, with a fresh store under target/rocketmq and topic
 * ws_node created. Run with
 * mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.syviren.stubs.RocketMqStub
 */
public class RocketMqStub {

    public static final String NAME_SERVER = "127.0.0.1:9876";

    private static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("RocketMQ name server " + NAME_SERVER + " and broker 127.0.0.1:10911 are up, topic ws_node");
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Without it the broker's topic routes reach the name server only after about 40 s.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        File store = new File("target/rocketmq").getAbsoluteFile();
        // The whole store is deleted on each start, so nothing from a previous run is kept,
        // whereas a standing broker keeps its commit log across restarts.
        FileSystemUtils.deleteRecursively(store);

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(store, "namesrv/kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(store, "namesrv/namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(NAME_SERVER);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(new File(store, "broker").getPath());
        storeConfig.setStorePathCommitLog(new File(store, "broker/commitlog").getPath());
        // 64 MiB commit-log files instead of the broker's default 1 GiB.
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();

        TopicConfig topic = new TopicConfig("ws_node", 4, 4, PermName.PERM_READ | PermName.PERM_WRITE);
        broker.getTopicConfigManager().updateTopicConfig(topic);
        broker.registerBrokerAll(true, false, true);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            broker.shutdown();
            namesrv.shutdown();
        }));
        started = true;
    }
}
