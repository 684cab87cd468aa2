/*
 * The packet holds one ROWDATA entry in a batch whose id is always 1, with server id 1 and the
 * sending time as execute time. A canal server reading binlogs numbers its batches and takes the
 * time from the binlog event.
 */
package stubs;

import com.alibaba.otter.canal.protocol.CanalEntry.Column;
import com.alibaba.otter.canal.protocol.CanalEntry.Entry;
import com.alibaba.otter.canal.protocol.CanalEntry.EntryType;
import com.alibaba.otter.canal.protocol.CanalEntry.EventType;
import com.alibaba.otter.canal.protocol.CanalEntry.Header;
import com.alibaba.otter.canal.protocol.CanalEntry.RowChange;
import com.alibaba.otter.canal.protocol.CanalEntry.RowData;
import com.alibaba.otter.canal.protocol.CanalPacket.Messages;
import com.alibaba.otter.canal.protocol.CanalPacket.Packet;
import com.alibaba.otter.canal.protocol.CanalPacket.PacketType;

import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Stand-in for a canal server, which reads MySQL binlogs and is not run here. It sends one canal
 * Message for one change, given on the command line, to a Kafka topic, as the packet that canal's
 * KafkaCanalConnector reads with flatMessage false.
 * <pre>
 * CanalServerStub topic schema table INSERT|UPDATE|DELETE column...
 *   column: name=after (INSERT), name=before (DELETE) or name=before>after (UPDATE);
 *           a name ending in * is a key column, e.g. id*=7
 * CanalServerStub topic schema table ALTER|CREATE|... sql...    (a DDL entry)
 * </pre>
 * The Kafka servers are -Dkafka.servers (localhost:9092 by default).
 */
public class CanalServerStub {

    public static void main(String[] args) throws Exception {
        String servers = System.getProperty("kafka.servers", "localhost:9092");
        send(servers, args[0], packet(args[1], args[2], args[3], Arrays.copyOfRange(args, 4, args.length)));
        System.out.println("sent " + args[3] + " of " + args[1] + "." + args[2] + " to topic " + args[0]);
    }

    public static void send(String servers, String topic, byte[] packet) throws Exception {
        Map<String, Object> configs = Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(configs, new StringSerializer(), new ByteArraySerializer())) {
            producer.send(new ProducerRecord<>(topic, packet)).get();
        }
    }

    public static byte[] packet(String schema, String table, String eventType, String... columns) {
        EventType type = EventType.valueOf(eventType);
        RowChange.Builder rowChange = RowChange.newBuilder().setEventType(type);
        if (type == EventType.INSERT || type == EventType.UPDATE || type == EventType.DELETE) {
            RowData.Builder row = RowData.newBuilder();
            for (int i = 0; i < columns.length; i++) {
                String[] nameAndValues = columns[i].split("=", 2);
                boolean key = nameAndValues[0].endsWith("*");
                String name = key ? nameAndValues[0].substring(0, nameAndValues[0].length() - 1) : nameAndValues[0];
                String[] values = nameAndValues[1].split(">", 2);
                String before = type == EventType.INSERT ? null : values[0];
                String after = type == EventType.DELETE ? null : values[values.length - 1];
                if (before != null) {
                    row.addBeforeColumns(column(i, name, key, before, false));
                }
                if (after != null) {
                    row.addAfterColumns(column(i, name, key, after, !Objects.equals(before, after)));
                }
            }
            rowChange.addRowDatas(row);
        } else {
            rowChange.setIsDdl(true).setSql(String.join(" ", columns));
        }
        Header header = Header.newBuilder().setSchemaName(schema).setTableName(table).setEventType(type)
                .setExecuteTime(System.currentTimeMillis()).setServerId(1).build();
        Entry entry = Entry.newBuilder().setEntryType(EntryType.ROWDATA).setHeader(header)
                .setStoreValue(rowChange.build().toByteString()).build();
        Messages messages = Messages.newBuilder().setBatchId(1).addMessages(entry.toByteString()).build();
        return Packet.newBuilder().setType(PacketType.MESSAGES).setBody(messages.toByteString()).build().toByteArray();
    }

    /**
     * Every column is typed VARCHAR and varchar(255) whatever its value, whereas canal reports
     * each column's real MySQL type.
     */
    private static Column column(int index, String name, boolean key, String value, boolean updated) {
        return Column.newBuilder().setIndex(index).setName(name).setIsKey(key).setValue(value)
                .setUpdated(updated).setSqlType(Types.VARCHAR).setMysqlType("varchar(255)").build();
    }
}
