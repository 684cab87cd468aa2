package stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Stand-in for a Kafka cluster: one real Kafka broker (and its ZooKeeper) from spring-kafka-test's
 * EmbeddedKafkaBroker, on localhost:9092 (or the port given as the first argument). Topics are
 * created on first use. Start: {@code mvn -q -pl stubs exec:java -Dexec.mainClass=stubs.KafkaBrokerStub}
 */
public class KafkaBrokerStub {

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(port);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka broker listening on " + broker.getBrokersAsString());
    }
}
