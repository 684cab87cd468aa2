/*
 * Creates two tables in the local demo database, clears target/generated, runs CommonCodeGenerator
 * with generator-test.properties, and checks that each table got an entity, mapper, service,
 * service implementation, controller and mapper XML. The asserted paths under target/generated and
 * com/example/demo are where that configured run is expected to write.
 */
package com.zaldera.component.tool.mp.generator;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * Runs against the demo database of the local MariaDB started by stubs/services.sh.
 */
class CommonCodeGeneratorTest {

    @Test
    void writesEveryLayerForEachTable() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/demo", "demo", "demo");
             Statement statement = connection.createStatement()) {
            // IF NOT EXISTS keeps reruns from failing. The snake-case table names are expected to
            // become the class names UserInfo and OrderItem.
            statement.execute("CREATE TABLE IF NOT EXISTS gen_user_info (id BIGINT PRIMARY KEY, user_name VARCHAR(64) COMMENT '用户名')");
            statement.execute("CREATE TABLE IF NOT EXISTS gen_order_item (id BIGINT PRIMARY KEY, order_no VARCHAR(32), amount DECIMAL(10, 2))");
        }
        Path out = Path.of("target/generated");
        // Deleting the output first stops files left by an earlier run from satisfying the exists
        // checks.
        FileSystemUtils.deleteRecursively(out);

        new CommonCodeGenerator().start("generator-test.properties");

        Path java = out.resolve("com/example/demo");
        for (String entity : new String[]{"UserInfo", "OrderItem"}) {
            assertThat(java.resolve("entity/" + entity + "Entity.java")).exists();
            assertThat(java.resolve("mapper/" + entity + "Mapper.java")).exists();
            assertThat(java.resolve("service/" + entity + "Service.java")).exists();
            assertThat(java.resolve("service/impl/" + entity + "ServiceImpl.java")).exists();
            assertThat(java.resolve("controller/" + entity + "Controller.java")).exists();
            assertThat(out.resolve("resources/mapper/" + entity + "Mapper.xml")).exists();
        }
        // The order_no column must become a camel-case String field, orderNo.
        assertThat(Files.readString(java.resolve("entity/OrderItemEntity.java"))).contains("private String orderNo;");
    }
}
