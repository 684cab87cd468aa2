/*
 * Runs DynamicDmlApiService against the demo database, with the dml_product table dropped and
 * created again before every test. Requests are pointed at that table through on, and rows are
 * built in COLUMNS order through row. The tests cover single and batch writes with their
 * affected-row counts, and the query variants including paging by last id and time range. They
 * also cover the row-by-row retry of a failing batch, and the refusal of requests without a
 * database or table name.
 */
package com.zaldera.component.dbmybatis.dml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.date.DateUtil;

import com.zaldera.component.dbmybatis.dml.model.DmlBatchInsertOrUpdateRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlBatchInsertRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlBatchUpdateRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlDeleteRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlInsertRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdAndLastModifyTimeRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdWithLimitRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlQueryRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlRequest;
import com.zaldera.component.dbmybatis.dml.model.DmlUpdateRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DynamicDmlApiServiceTest {

    /**
     * row fills these columns by position; insertRows also sends them as the column list.
     */
    static final List<String> COLUMNS = Arrays.asList("id", "name", "price", "update_time");

    @Autowired
    DynamicDmlApiService dmlService;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void createTable() {
        jdbcTemplate.execute("DROP TABLE IF EXISTS dml_product");
        // name is NOT NULL and UNIQUE, which the batch-failure test and the duplicate-key update
        // rely on.
        jdbcTemplate.execute("CREATE TABLE dml_product (id BIGINT PRIMARY KEY, name VARCHAR(32) NOT NULL UNIQUE, "
                + "price DECIMAL(10, 2), update_time DATETIME)");
    }

    /**
     * Fewer values than columns leave the rest out of the map, so row(1, "pen", 1.5) has no
     * update_time key.
     */
    static LinkedHashMap<String, Object> row(Object... values) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(COLUMNS.get(i), values[i]);
        }
        return row;
    }

    static <T extends DmlRequest> T on(T request) {
        request.setDbName("demo");
        request.setTableName("dml_product");
        return request;
    }

    /**
     * On a duplicate key only name and price are overwritten; a null maxBatchSize leaves the batch
     * size to the service.
     */
    @SafeVarargs
    static Map<String, Object> insertRows(DynamicDmlApiService dmlService, Integer maxBatchSize, LinkedHashMap<String, Object>... rows) {
        DmlBatchInsertOrUpdateRequest request = on(new DmlBatchInsertOrUpdateRequest());
        request.setColumnList(COLUMNS);
        request.setDuplicateColumnList(Arrays.asList("name", "price"));
        request.setDataList(new ArrayList<>(Arrays.asList(rows)));
        request.setMaxBatchSize(maxBatchSize);
        return dmlService.batchInsertOrUpdate(request);
    }

    private Map<Object, Object> priceById() {
        DmlQueryRequest request = on(new DmlQueryRequest());
        // BIGINT ids come back as Long and DECIMAL(10, 2) prices print with two decimals, such as
        // "5.00".
        return dmlService.query(request).stream().collect(Collectors.toMap(it -> it.get("id"), it -> it.get("price").toString()));
    }

    @Test
    void writes() {
        DmlBatchInsertRequest batchInsert = on(new DmlBatchInsertRequest());
        batchInsert.setColumnList(COLUMNS);
        batchInsert.setDataList(Arrays.asList(row(1, "pen", 1.5), row(2, "ink", 2), row(3, "pad", 3)));
        // The batch result reports counts under successNum and errorNum instead of an affected-row
        // number.
        assertThat(dmlService.batchInsert(batchInsert)).containsEntry("successNum", 3).containsEntry("errorNum", 0);

        DmlInsertRequest insert = on(new DmlInsertRequest());
        insert.setColumnList(COLUMNS);
        insert.setData(row(4, "cup", 4));
        assertThat(dmlService.insert(insert)).isEqualTo(1);
        // without duplicate columns an insert does not overwrite an existing row
        insert.setData(row(4, "jar", 0));
        // 0 affected rows: id 4 keeps name cup and price 4 until the duplicate-key insert below.
        assertThat(dmlService.insert(insert)).isEqualTo(0);

        DmlUpdateRequest update = on(new DmlUpdateRequest());
        update.setData(new LinkedHashMap<>(Map.of("price", 9)));
        update.setWhereMap(Map.of("name", "pad"));
        // The row is matched by name, so pad, id 3, gets price 9.
        assertThat(dmlService.update(update)).isEqualTo(1);

        DmlBatchUpdateRequest batchUpdate = on(new DmlBatchUpdateRequest());
        batchUpdate.setKeyName("id");
        // Maps the column price to rows keyed by id, setting id 1 to 5 and id 2 to 6; the null
        // name in these rows is never written.
        batchUpdate.setColumnKeyValueMap(Map.of("price", Arrays.asList(row(1, null, 5), row(2, null, 6))));
        assertThat(dmlService.batchUpdate(batchUpdate)).isEqualTo(2);

        // id 4 exists: its name and price are updated, a new id is inserted
        assertThat(insertRows(dmlService, null, row(4, "mug", 7), row(5, "box", 8))).containsEntry("errorNum", 0);

        DmlDeleteRequest delete = on(new DmlDeleteRequest());
        delete.setWhereMap(Map.of("id", 2));
        assertThat(dmlService.delete(delete)).isEqualTo(1);

        // Trace: id 1 is 5 from the batch update, id 2 is deleted, id 3 is 9 from the update, and
        // ids 4 and 5 come from the duplicate-key insert.
        assertThat(priceById()).containsOnly(Map.entry(1L, "5.00"), Map.entry(3L, "9.00"),
                Map.entry(4L, "7.00"), Map.entry(5L, "8.00"));
        assertThat(jdbcTemplate.queryForObject("SELECT name FROM dml_product WHERE id = 4", String.class)).isEqualTo("mug");
    }

    @Test
    void queries() {
        // Ids 1 to 3 share 10:00:00, id 4 is at 10:00:05 and id 5 at 10:00:09, which the
        // time-range query below depends on.
        insertRows(dmlService, null, row(1, "pen", 1, "2026-03-01 10:00:00"), row(2, "ink", 2, "2026-03-01 10:00:00"),
                row(3, "pad", 3, "2026-03-01 10:00:00"), row(4, "cup", 4, "2026-03-01 10:00:05"),
                row(5, "mug", 5, "2026-03-01 10:00:09"));

        DmlQueryRequest query = on(new DmlQueryRequest());
        query.setColumnList(Arrays.asList("name", "id"));
        query.setWhereMap(new LinkedHashMap<>(Map.of("price", 2, "name", "ink")));
        // The result keeps the requested column order, name before id, and matches on both where
        // conditions.
        assertThat(dmlService.query(query)).containsExactly(new LinkedHashMap<>(Map.of("name", "ink", "id", 2L)));

        DmlQueryListByLastIdWithLimitRequest byId = on(new DmlQueryListByLastIdWithLimitRequest());
        byId.setColumnList(List.of("id"));
        byId.setLastId(1L);
        byId.setLimit(2);
        // Ids greater than lastId 1, ascending, cut to 2 rows: 2 and 3.
        assertThat(dmlService.queryListByLastIdWithLimit(byId)).extracting(it -> it.get("id")).containsExactly(2L, 3L);

        DmlQueryListByLastIdAndLastModifyTimeRequest byTime = on(new DmlQueryListByLastIdAndLastModifyTimeRequest());
        byTime.setColumnLastModifyTimeName("update_time");
        byTime.setStartTime(DateUtil.parseDateTime("2026-03-01 10:00:00"));
        byTime.setEndTime(DateUtil.parseDateTime("2026-03-01 10:00:05"));
        byTime.setLastId(1L);
        // Id 1 is excluded by lastId and id 5 by the 10:00:09 time, while id 4 at exactly the end
        // time 10:00:05 is included.
        assertThat(dmlService.queryListByLastIdAndLastModifyTime(byTime)).extracting(it -> it.get("id")).containsExactly(2L, 3L, 4L);
        byTime.setLimit(1);
        // With limit 1 only the lowest id after lastId, 2, is returned.
        assertThat(dmlService.queryListByLastIdAndLastModifyTime(byTime)).extracting(it -> it.get("id")).containsExactly(2L);
    }

    @Test
    void failedBatchIsRetriedRowByRow() {
        // With a batch size of 2 the batches are ids 1 and 2, then 3 and 4; the second fails on
        // the null name, and its rows are retried singly, so id 4 still succeeds.
        Map<String, Object> result = insertRows(dmlService, 2, row(1, "pen", 1), row(2, "ink", 2), row(3, null, 3), row(4, "cup", 4));

        // the second batch of two fails, so its first row, the third of all, is reported
        assertThat(result).containsEntry("successNum", 3).containsEntry("errorNum", 1).containsKey("exception:2");
        // The key's number is the zero-based index 2 of the failing row, and its value carries the
        // database's NOT NULL message.
        assertThat(result.get("exception:2").toString()).contains("Column 'name' cannot be null");
        assertThat(priceById()).containsOnlyKeys(1L, 2L, 4L);
    }

    @Test
    void requestWithoutDbNameOrTableNameIsRefused() {
        DmlQueryRequest noTable = new DmlQueryRequest();
        noTable.setDbName("demo");
        // Each request lacks exactly one of the two names, so each check is shown failing on its
        // own.
        assertThatThrownBy(() -> dmlService.query(noTable)).hasMessage("表名不能为空");
        DmlDeleteRequest noDb = new DmlDeleteRequest();
        noDb.setTableName("dml_product");
        assertThatThrownBy(() -> dmlService.delete(noDb)).hasMessage("库名不能为空");
    }
}
