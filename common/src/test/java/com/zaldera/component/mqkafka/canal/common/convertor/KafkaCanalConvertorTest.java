/*
 * Tests the conversion of a serialized RowItem into typed entities and into per-field change
 * records. rowItemJson writes a RowItem through convertToString, so each case also goes through
 * the parsing path. Order's fields are matched to columns by their underscore names, and a column
 * without a field is left out. The cases cover an update with old and new entities, the change map
 * built from raw text, inserts and deletes with one side only, and the inputs that yield null.
 */
package com.zaldera.component.mqkafka.canal.common.convertor;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateUtil;

import com.zaldera.component.mqkafka.canal.common.model.ColumnItem;
import com.zaldera.component.mqkafka.canal.common.model.EntityChangeInfo;
import com.zaldera.component.mqkafka.canal.common.model.FieldChangeInfo;
import com.zaldera.component.mqkafka.canal.common.model.RowItem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KafkaCanalConvertorTest {

    /**
     * Its fields match the columns id, pay_amount, paid, update_time and remark; the test reads
     * the private fields directly because it is the enclosing class.
     */
    public static class Order {
        private Long id;
        private BigDecimal payAmount;
        private Boolean paid;
        private Date updateTime;
        private String remark;
    }

    /**
     * Its primitive int field makes the conversion return null, as the last test expects.
     */
    public static class OrderWithIntId {
        private int id;
    }

    /**
     * Sets only name and value; every other ColumnItem property stays null.
     */
    static ColumnItem column(String name, String value) {
        ColumnItem column = new ColumnItem();
        column.setName(name);
        column.setValue(value);
        return column;
    }

    /**
     * Schema, table and execute time are fixed; only the event type and the before and after
     * column lists vary.
     */
    static String rowItemJson(String eventType, List<ColumnItem> before, List<ColumnItem> after) {
        RowItem rowItem = new RowItem();
        rowItem.setEventType(eventType);
        rowItem.setSchemaName("shop");
        rowItem.setTableName("orders");
        rowItem.setExecuteTime(1700000000000L);
        rowItem.setBeforeColumnItemList(before);
        rowItem.setAfterColumnItemList(after);
        return KafkaCanalConvertor.convertToString(rowItem);
    }

    /**
     * pay_amount goes from "1.0" to "1", equal as numbers but different as text; paid goes from
     * "0" to "1"; the unmapped column has no field in Order.
     */
    static final String UPDATE = rowItemJson("UPDATE",
            List.of(column("id", "7"), column("pay_amount", "1.0"), column("paid", "0"), column("update_time", "2026-05-01 08:00:00"),
                    column("remark", null), column("unmapped", "x")),
            List.of(column("id", "7"), column("pay_amount", "1"), column("paid", "1"), column("update_time", "2026-05-01 09:30:00"),
                    column("remark", null), column("unmapped", "y")));

    @Test
    void rowItemJsonBecomesOldAndNewEntity() {
        EntityChangeInfo<Order> info = KafkaCanalConvertor.convertToEntityChangeInfo(Order.class, UPDATE);

        assertThat(info.getEventType()).isEqualTo("UPDATE");
        assertThat(info.getExecuteTime()).isEqualTo(1700000000000L);
        // The Date comparator compares instants only, so a Date subclass built by the conversion
        // still equals the DateUtil value.
        assertThat(info.getOldEntity()).usingRecursiveComparison().withComparatorForType(Date::compareTo, Date.class).isEqualTo(
                order(7L, "1.0", false, "2026-05-01 08:00:00"));
        assertThat(info.getNewEntity()).usingRecursiveComparison().withComparatorForType(Date::compareTo, Date.class).isEqualTo(
                order(7L, "1", true, "2026-05-01 09:30:00"));
    }

    @Test
    void changeMapFlagsChangedFieldsByTheirRawText() {
        // The change map takes the parsed RowItem, not the JSON text, so it is parsed first here.
        Map<String, FieldChangeInfo> changes = KafkaCanalConvertor.convertToChangeInfoMap(Order.class, KafkaCanalConvertor.convertToRowItem(UPDATE));

        // unmapped has no field, so only Order's five fields appear.
        assertThat(changes).containsOnlyKeys("id", "payAmount", "paid", "updateTime", "remark");
        assertThat(changes.get("id").getChanged()).isFalse();
        // remark is null before and after, which counts as unchanged.
        assertThat(changes.get("remark").getChanged()).isFalse();
        // Changed although 1.0 and 1 are equal numbers, because the texts "1.0" and "1" differ.
        assertThat(changes.get("payAmount").getChanged()).isTrue();
        assertThat(changes.get("payAmount").getColumnName()).isEqualTo("pay_amount");
        // The column texts "0" and "1" become false and true for the Boolean field.
        assertThat(changes.get("paid").getOldValue()).isEqualTo(false);
        assertThat(changes.get("paid").getNewValue()).isEqualTo(true);
    }

    @Test
    void insertAndDeleteHaveOnlyOneSide() {
        String insert = rowItemJson("INSERT", List.of(), List.of(column("id", "8"), column("remark", "new")));
        EntityChangeInfo<Order> inserted = KafkaCanalConvertor.convertToEntityChangeInfo(Order.class, insert);
        assertThat(inserted.getNewEntity().id).isEqualTo(8L);
        // An empty before list still yields an old entity, just with null fields.
        assertThat(inserted.getOldEntity().id).isNull();

        String delete = rowItemJson("DELETE", List.of(column("id", "9")), List.of());
        Map<String, FieldChangeInfo> deleted = KafkaCanalConvertor.convertToChangeInfoMap(Order.class, KafkaCanalConvertor.convertToRowItem(delete));
        assertThat(deleted.get("id").getOldValue()).isEqualTo(9L);
        assertThat(deleted.get("id").getNewValue()).isNull();
        // A delete compares 9 with nothing, so id counts as changed and its new value is null.
        assertThat(deleted.get("id").getChanged()).isTrue();
    }

    @Test
    void unsupportedFieldTypeOrEmptyRowGivesNull() {
        // Both a primitive field type and a row with no columns on either side make the conversion
        // return null instead of throwing.
        assertThat(KafkaCanalConvertor.convertToEntityChangeInfo(OrderWithIntId.class, UPDATE)).isNull();
        assertThat(KafkaCanalConvertor.convertToEntityChangeInfo(Order.class, rowItemJson("UPDATE", List.of(), List.of()))).isNull();
    }

    static Order order(Long id, String payAmount, Boolean paid, String updateTime) {
        Order order = new Order();
        order.id = id;
        order.payAmount = new BigDecimal(payAmount);
        order.paid = paid;
        order.updateTime = DateUtil.parse(updateTime);
        return order;
    }
}
