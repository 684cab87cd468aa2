package com.zaldera.component.dbmybatis.dml;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The application the tests of this package start: the demo database of the local MariaDB
 * (stubs/services.sh) with the dynamic DML enabled.
 */
@SpringBootApplication
@EnableDynamicDmlApi
class DmlTestApplication {
}
