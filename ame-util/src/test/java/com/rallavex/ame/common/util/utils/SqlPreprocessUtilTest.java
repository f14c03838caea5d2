/*
 * Checks SqlPreprocessUtil's text steps on small scripts: Hive macro expansion, statement
 * splitting, comment removal and substitution of set variables.
 */
package com.rallavex.ame.common.util.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SqlPreprocessUtilTest {

    @Test
    void hiveMacroCallIsExpandedWithTheCallArguments() {
        // The macro body says RATE while the parameter is rate, so matching ignores case. The
        // definition line is dropped, and the call is replaced by the body with the argument
        // values, which leaves the double space in the expected text.
        String script = SqlPreprocessUtil.macroReplace(Arrays.asList(
                "create temporary macro add_tax(amount double, rate double) amount * (1 + RATE)",
                "insert into dw.orders_tax select id, add_tax(price, 0.1) from ods.orders"));

        assertEquals("insert into dw.orders_tax select id,  price * (1 + 0.1) from ods.orders", script);
    }

    @Test
    void aScriptEndingInALineCommentIsStillSplit() {
        // The trailing line comment survives as its own element, keeping its leading space.
        assertEquals(Arrays.asList("select 1", " -- end"), SqlPreprocessUtil.splitSqlScript("select 1; -- end", "select"));
    }

    @Test
    void blockCommentsAreRemovedAndTheCodeAroundThemKept() {
        String sql = SqlPreprocessUtil.removeComment("/** doc */\nselect a /* one */, b\nfrom t /* open\nstill comment\n"
                + "end */ where x = 1");

        assertEquals("select a , b from t where x = 1", sql.replaceAll("\\s+", " ").trim());
        assertFalse(sql.contains("comment"));
        assertTrue(SqlPreprocessUtil.removeComment("/** doc\n*/\nselect 1").contains("select 1"));
    }

    @Test
    void setVariablesAreFoundWhateverTheKeywordCaseAndName() {
        String sql = "select ${offset_days}, '${hivevar:dt}'";

        // The list also holds the sql line itself. Only the two set lines supply values, and they
        // are found despite SET in capitals and the hivevar: prefix.
        assertEquals("select 3, '20240101'", SqlPreprocessUtil.setVariateReplace(sql,
                Arrays.asList("SET hivevar:dt=20240101", "set offset_days=3", sql)));
    }
}
