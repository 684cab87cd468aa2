/*
 * Calls RobotNotify.main without a Spring context. Stdout must show the message asdf logged as
 * having no notify implementation, and a line holding only an http URL that ends in port 80.
 */
package com.zaldera.component.notify;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class RobotNotifyMainTest {

    @Test
    void mainWithoutSpringPrintsBaseUrlAndLogsTheMessage(CapturedOutput output) {
        RobotNotify.main(new String[0]);

        assertThat(output.getOut()).containsPattern("没有具体通知实现类.*text:asdf")
                .containsPattern("(?m)^http://.+:80$");
    }
}
