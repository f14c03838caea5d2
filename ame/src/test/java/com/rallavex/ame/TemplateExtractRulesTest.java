/*
 * Checks the rules of task-log template extraction on a plain service object, without Spring. The
 * fingerprint ignores constant values, spacing and the day in Gauss temp-table names, but changes
 * with the query's structure. Each constant becomes a numbered '${n}' placeholder that records its
 * original text. GAUSS replaces constants in VALUES and SET clauses, which HIVE does not, and
 * predictDate maps a value to a date format or to null.
 */
package com.rallavex.ame;

import static com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum.GAUSS;
import static com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum.HIVE;
import static org.assertj.core.api.Assertions.assertThat;

import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.scripttemplate.context.TemplateSqlModel;
import com.rallavex.ame.core.service.scripttemplate.context.TemplateVariableTypeEnum;
import com.rallavex.ame.core.service.scripttemplate.impl.TaskScriptTemplateServiceImpl;
import com.rallavex.ame.core.service.scripttemplate.predict.VariablePredictUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules under a task-log template: its fingerprint, its '${n}' placeholders, and the date types of values.
 */
class TemplateExtractRulesTest {

    /**
     * Built with new, so the tests use only what extractSqlTemplate computes from its arguments.
     */
    final TaskScriptTemplateServiceImpl service = new TaskScriptTemplateServiceImpl();

    TemplateSqlModel extract(SqlGrammarTypeEnum type, String sql) {
        // The 0 and the datasource, database and schema names are the same for every call; only
        // the SQL and its dialect vary.
        return service.extractSqlTemplate(sql, 0, type, "ds", "db", "sc");
    }

    String fingerprint(SqlGrammarTypeEnum type, String sql) {
        return extract(type, sql).getTemplateFingerprint();
    }

    @Test
    void fingerprintIgnoresConstantsSpacingAndTempTableDaysButNotStructure() {
        // Changing 'x' to 'y', 'p' to 'q', 10 to 20 or the whitespace keeps the fingerprint, while
        // and→or or table t→u changes it.
        String fp = fingerprint(HIVE, "select a, 'x' from ods.t where b = 'p' and c > 10");
        assertThat(fingerprint(HIVE, "select a,  'y'\n  from ods.t where b = 'q' and c > 20")).isEqualTo(fp);
        assertThat(fingerprint(HIVE, "select a, 'x' from ods.t where b = 'p' or c > 10")).isNotEqualTo(fp);
        assertThat(fingerprint(HIVE, "select a, 'x' from ods.u where b = 'p' and c > 10")).isNotEqualTo(fp);

        // In the Gauss temp table tmp_0301 the day becomes MMDD, so tmp_0302 with another constant
        // gives the same fingerprint.
        TemplateSqlModel day1 = extract(GAUSS, "insert into stg_view.tmp_0301 select * from ods.t where x = 'a'");
        assertThat(day1.getTemplateSql()).isEqualTo("insert into stg_view.tmp_MMDD select * from ods.t where x = '${0}'");
        assertThat(fingerprint(GAUSS, "insert into stg_view.tmp_0302 select * from ods.t where x = 'b'"))
                .isEqualTo(day1.getTemplateFingerprint());
    }

    @Test
    void eachConstantGetsItsOwnPlaceholderAndKeepsItsText() {
        // A repeated 'x' still gets two placeholders. Numbers are quoted too, -2 keeps its minus
        // outside as -'${3}', the double-quoted "y" becomes '${4}', and the doubled quote in
        // 'it''s' stays one value.
        TemplateSqlModel hive = extract(HIVE,
                "select concat(a, 'x') from ods.t where b = 'x' and c in (1, -2) and d = \"y\" and e = 'it''s'");
        assertThat(hive.getTemplateSql()).isEqualTo("select concat(a, '${0}') from ods.t where b = '${1}' "
                + "and c in ('${2}', -'${3}') and d = '${4}' and e = '${5}'");
        // The key is the quoted placeholder, and the value keeps the constant's original quoting:
        // 1 and 2 bare, "y" with double quotes, 'it''s' with its doubled quote.
        assertThat(hive.getTemplateVariables().stream().map(v -> v.getVarIndex() + v.getVarKey() + v.getVarValue())
                .collect(Collectors.toList())).containsExactly("0'${0}'['x']", "1'${1}'['x']", "2'${2}'[1]",
                "3'${3}'[2]", "4'${4}'[\"y\"]", "5'${5}'['it''s']");

        // GAUSS goes through the PostgreSQL constant visitor, which sees every constant; the others only see
        // the constants of the query clauses
        String insert = "insert into dw.t values (1, 'a')";
        // Under GAUSS both VALUES constants become placeholders, while the HIVE insert below
        // yields no variables at all.
        assertThat(extract(GAUSS, insert).getTemplateSql()).isEqualTo("insert into dw.t values ('${0}', '${1}')");
        assertThat(extract(HIVE, "insert into table dw.t values (1, 'a')").getTemplateVariables()).isEmpty();
        // GAUSS also replaces the constant in SET, so q = 0 becomes q = '${0}'.
        assertThat(extract(GAUSS, "update dw.t set q = 0 where i = 'X9'").getTemplateSql())
                .isEqualTo("update dw.t set q = '${0}' where i = '${1}'");
    }

    @Test
    void dateTypesArePredictedFromTheValue() {
        // Insertion order keeps the cases in the order written, and as(value) names the failing
        // one.
        Map<String, TemplateVariableTypeEnum> expected = new LinkedHashMap<>();
        expected.put("20240131", TemplateVariableTypeEnum.YYYYMMDD);
        expected.put("2024-01-31", TemplateVariableTypeEnum.YYYY_MM_DD);
        expected.put("2024-01-31 23:59:59", TemplateVariableTypeEnum.YYYY_MM_DD_HH_MM_SS);
        expected.put("2024-01-31 23:59:59.999", TemplateVariableTypeEnum.YYYY_MM_DD_HH_mm_ss_SSS);
        // These must all give null. 18991231 reads as a calendar day but is still rejected, and
        // the others fail on month 13, meaningless digits, slashes, hour 25 and plain text.
        expected.put("18991231", null);
        expected.put("20241301", null);
        expected.put("12345678", null);
        expected.put("2024/01/31", null);
        expected.put("2024-01-31 25:00:00", null);
        expected.put("abc", null);
        expected.forEach((value, type) -> assertThat(VariablePredictUtils.predictDate(value)).as(value).isEqualTo(type));
    }
}
