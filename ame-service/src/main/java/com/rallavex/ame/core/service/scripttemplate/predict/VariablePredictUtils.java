/*
 * Guesses which date template-variable type a string holds. It picks a formatter by the string's
 * exact length and confirms the choice by parsing. A null result means the length fits no pattern,
 * parsing failed, or the input was null.
 */
package com.rallavex.ame.core.service.scripttemplate.predict;

import com.rallavex.ame.core.service.scripttemplate.context.TemplateVariableTypeEnum;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class VariablePredictUtils {

    private static final DateTimeFormatter DF_Y_M_D = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final String Y_M_D = "yyyy-MM-dd";
    /**
     * These lengths (8, 10, 19, 23) are the dispatch keys below; each one must equal the printed
     * width of its pattern.
     */
    private static final int DF_Y_M_D_LEN = 10;

    private static final DateTimeFormatter DF_YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String YMD = "yyyyMMdd";
    private static final int DF_YMD_LEN = 8;

    private static final DateTimeFormatter DF_Y_M_D_H_M_S = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int DF_Y_M_D_H_M_S_LEN = 19;

    private static final DateTimeFormatter DF_Y_M_D_H_M_S_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final int DF_Y_M_D_H_M_S_MS_LEN = 23;

    /**
     * 尝试解析输入的字符串，预测其可能的日期类型
     */
    public static TemplateVariableTypeEnum predictDate(String chars) {
        try {
            int charLen = chars.length();
            if (charLen == DF_YMD_LEN) {
                LocalDate date = LocalDate.parse(chars, DF_YMD);
                // Only the compact form has a year range, because any eight digits could be a
                // date. For example, "18991231" parses but its year 1899 is below 1900, so it
                // returns null.
                if (date.getYear() < 1900 || date.getYear() > 3000) {
                    return null;
                }
                return TemplateVariableTypeEnum.YYYYMMDD;
            } else if (charLen == DF_Y_M_D_LEN) {
                LocalDate.parse(chars, DF_Y_M_D);
                return TemplateVariableTypeEnum.YYYY_MM_DD;
            } else if (charLen == DF_Y_M_D_H_M_S_LEN) {
                // Parsing into a LocalDate still requires the time part to match the pattern, but
                // the time is then dropped. Only success or failure matters here.
                LocalDate.parse(chars, DF_Y_M_D_H_M_S);
                return TemplateVariableTypeEnum.YYYY_MM_DD_HH_MM_SS;
            } else if (charLen == DF_Y_M_D_H_M_S_MS_LEN) {
                LocalDate.parse(chars, DF_Y_M_D_H_M_S_MS);
                return TemplateVariableTypeEnum.YYYY_MM_DD_HH_mm_ss_SSS;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

}
