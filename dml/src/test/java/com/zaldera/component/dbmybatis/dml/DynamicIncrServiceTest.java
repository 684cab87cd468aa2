/*
 * Tests DynamicIncrService's incremental run over the dml_product table, with the time mark kept
 * in a key/value table, dml_incr_meta. The execute helper gives incrService four things: a page
 * fetcher that queries by last id and last modify time two rows at a time, a consumer that adds
 * each page to pages, and extractors for id and update_time. The test runs twice. The first run
 * creates the meta row. The second run must start from the end time that the first run stored.
 * pages is shared by both runs, so it is cleared between them.
 */
package com.zaldera.component.dbmybatis.dml;

import static com.zaldera.component.dbmybatis.dml.DynamicDmlApiServiceTest.insertRows;
import static com.zaldera.component.dbmybatis.dml.DynamicDmlApiServiceTest.on;
import static com.zaldera.component.dbmybatis.dml.DynamicDmlApiServiceTest.row;
import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;

import com.zaldera.component.dbmybatis.dml.model.DmlQueryListByLastIdAndLastModifyTimeRequest;
import com.zaldera.component.dbmybatis.dml.service.AbstractIncrService.IncrMetaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DynamicIncrServiceTest {

    @Autowired
    DynamicIncrService incrService;

    @Autowired
    DynamicDmlApiService dmlService;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Each element is one page that the consumer received. The list lives across both execute
     * calls of a test, so it has to be cleared before the second run is checked.
     */
    final List<List<Map<String, Object>>> pages = new ArrayList<>();

    private void execute(String endTime) {
        // Describes where the run's time mark is kept: database demo, table dml_incr_meta, key
        // column meta_key, value column meta_value, and the key product_sync. It also gives
        // 2026-01-01 00:00:00 as the start time for a key that has no stored row.
        IncrMetaInfo metaInfo = new IncrMetaInfo(null, "demo", "dml_incr_meta", "meta_key", "meta_value",
                "product_sync", "2026-01-01 00:00:00", Arrays.asList("meta_key", "meta_value"));
        // The fetcher receives the current start time, the end time and the last id seen. These
        // values come straight from incrService, so paging depends on how the service advances
        // them between calls.
        incrService.execute(metaInfo, DateUtil.parseDateTime(endTime), (startTime, end, lastId) -> {
            DmlQueryListByLastIdAndLastModifyTimeRequest request = on(new DmlQueryListByLastIdAndLastModifyTimeRequest());
            request.setColumnLastModifyTimeName("update_time");
            request.setStartTime(startTime);
            request.setEndTime(end);
            request.setLastId(lastId);
            // A limit of 2 splits the four matching rows over at least two pages. Rows 2 and 3
            // share one update_time, so only the last id can separate them across a page boundary.
            request.setLimit(2);
            return dmlService.queryListByLastIdAndLastModifyTime(request);
        }, pages::add, row -> MapUtil.getLong(row, "id"), row -> MapUtil.getDate(row, "update_time"));
    }

    private List<Object> consumedIds() {
        // distinct makes a row that was handed over in more than one page count only once in the
        // id assertions.
        return pages.stream().flatMap(List::stream).map(it -> it.get("id")).distinct().collect(Collectors.toList());
    }

    @Test
    void firstRunCreatesMetaRowAndSecondRunStartsFromStoredTime() {
        jdbcTemplate.execute("DROP TABLE IF EXISTS dml_incr_meta");
        jdbcTemplate.execute("CREATE TABLE dml_incr_meta (meta_key VARCHAR(64) PRIMARY KEY, meta_value VARCHAR(32))");
        jdbcTemplate.execute("DROP TABLE IF EXISTS dml_product");
        jdbcTemplate.execute("CREATE TABLE dml_product (id BIGINT PRIMARY KEY, name VARCHAR(32), price INT, update_time DATETIME)");
        // Row 5 is dated 2025-12-31 23:59:59, one second before the start time, so the first run
        // must leave it out. Rows 2 and 3 share a timestamp to exercise paging by id.
        insertRows(dmlService, null, row(1, "pen", 1, "2026-05-01 08:00:00"), row(2, "ink", 2, "2026-05-02 08:00:00"),
                row(3, "pad", 3, "2026-05-02 08:00:00"), row(4, "cup", 4, "2026-05-03 08:00:00"),
                row(5, "old", 5, "2025-12-31 23:59:59"));

        execute("2026-06-01 00:00:00");

        assertThat(consumedIds()).containsExactlyInAnyOrder(1L, 2L, 3L, 4L);
        assertThat(pages).allSatisfy(page -> assertThat(page).hasSizeLessThanOrEqualTo(2));
        // The stored value is the end time passed to execute, 2026-06-01, not the newest
        // update_time, 2026-05-03.
        assertThat(jdbcTemplate.queryForList("SELECT meta_key, meta_value FROM dml_incr_meta"))
                .containsExactly(Map.of("meta_key", "product_sync", "meta_value", "2026-06-01 00:00:00"));

        pages.clear();
        // Row 6 at 2026-06-15 lies between the stored 2026-06-01 and the new end 2026-07-01. Rows
        // 1 to 4 would show up again only if the stored time were ignored.
        insertRows(dmlService, null, row(6, "mug", 6, "2026-06-15 08:00:00"));
        execute("2026-07-01 00:00:00");

        assertThat(consumedIds()).containsExactly(6L);
        assertThat(jdbcTemplate.queryForObject("SELECT meta_value FROM dml_incr_meta", String.class)).isEqualTo("2026-07-01 00:00:00");
    }
}
