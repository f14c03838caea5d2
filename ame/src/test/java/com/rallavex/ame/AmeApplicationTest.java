/*
 * Boots the program through AmeTestSupport and checks three endpoints over HTTP. A keyword lookup
 * returns the keyword with _gsr appended, actuator info lists task_script_progress under the
 * consumer, and the root page is HTML.
 */
package com.rallavex.ame;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

class AmeApplicationTest extends AmeTestSupport {

    @Test
    void startedProgramAnswersItsEndpoints() {
        assertThat(rest.getForObject("/ame/xxx/get?keyword=a", String.class)).isEqualTo("a_gsr");
        assertThat(JSON.parseObject(rest.getForObject("/actuator/info", String.class))
                .getJSONObject("consumer_info").getJSONObject("consumer")).containsKey("task_script_progress");
        assertThat(rest.getForObject("/", String.class)).contains("<html");
    }
}
