/*
 * Boots a minimal application holding CommonExceptionHandler, LogExceptionHandlerService and a
 * controller whose only endpoint throws. The first test checks that a request to that endpoint
 * gets status 500 with the message as its body, and that the exception is logged at ERROR with the
 * application name and a stack frame. The second test calls the log service directly and checks
 * that it logs at the level it is given and writes nothing at NONE. Console output is captured so
 * both tests can match log lines.
 */
package com.zaldera.component.exceptionhandler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.zaldera.component.exceptionhandler.handler.CommonExceptionHandler;
import com.zaldera.component.exceptionhandler.model.ErrorLevel;
import com.zaldera.component.exceptionhandler.service.LogExceptionHandlerService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Setting the application name lets the log line be matched by the bracketed name exception-demo.
 */
@SpringBootTest(properties = "spring.application.name=exception-demo")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class CommonExceptionHandlerTest {

    /**
     * The nested configuration limits the context to auto-configuration plus the three imported
     * beans.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({CommonExceptionHandler.class, LogExceptionHandlerService.class, FailingController.class})
    static class App {
    }

    @RestController
    static class FailingController {
        @GetMapping("/fail")
        public String fail() {
            // This message becomes both the response body and the briefMsg in the log.
            throw new IllegalStateException("stock is negative");
        }
    }

    @Autowired
    MockMvc mockMvc;

    @Autowired
    LogExceptionHandlerService logExceptionHandlerService;

    @Test
    void controllerExceptionIsLoggedAtErrorAndAnsweredWithErrorStatus(CapturedOutput output) throws Exception {
        mockMvc.perform(get("/fail"))
                .andExpect(status().isInternalServerError())
                .andExpect(content().string("stock is negative"));

        // The second check needs a frame from FailingController.fail, which shows that the stack
        // trace is logged along with the message.
        assertThat(output.getOut()).containsPattern("ERROR .*\\[exception-demo]: briefMsg: stock is negative")
                .contains("at " + FailingController.class.getName() + ".fail");
    }

    @Test
    void handleLogsAtTheGivenLevelAndNothingAtNone(CapturedOutput output) {
        logExceptionHandlerService.handle(new RuntimeException("level-info"), ErrorLevel.INFO);
        logExceptionHandlerService.handle(new RuntimeException("level-warn"), ErrorLevel.WARN);
        // NONE must leave nothing in the output, which the doesNotContain check proves for this
        // message.
        logExceptionHandlerService.handle(new RuntimeException("level-none"), ErrorLevel.NONE);

        assertThat(output.getOut()).containsPattern("INFO .*briefMsg: level-info")
                .containsPattern("WARN .*briefMsg: level-warn")
                .doesNotContain("level-none");
    }
}
