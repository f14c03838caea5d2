package com.rallavex.ame.common.util.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SqlPreprocessUtilTest {

    @Test
    void hiveMacroCallIsExpandedWithTheCallArguments() {
        String script = SqlPreprocessUtil.macroReplace(Arrays.asList(
                "create temporary macro add_tax(amount double, rate double) amount * (1 + RATE)",
                "insert into dw.orders_tax select id, add_tax(price, 0.1) from ods.orders"));

        assertEquals("insert into dw.orders_tax select id,  price * (1 + 0.1) from ods.orders", script);
    }
}
