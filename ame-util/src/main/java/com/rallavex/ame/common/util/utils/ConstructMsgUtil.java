/*
 * Renders a single value as log text. Exact String, Integer, Long and Double instances print
 * through toString, BigDecimal through its double value, Lists element by element, and anything
 * else, subclasses included, as JSON via JsonUtil.
 */
package com.rallavex.ame.common.util.utils;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class ConstructMsgUtil {
    public ConstructMsgUtil() {
    }

    public static String constructMsg(Object object) {
        if (null == object) {
            return "-";
        } else if (object.getClass() != String.class && object.getClass() != Integer.class && object.getClass() != Long.class && object
                .getClass() != Double.class) {
            // Converting to double can lose digits of a high-precision BigDecimal.
            if (object.getClass() == BigDecimal.class) {
                return String.valueOf(((BigDecimal) object).doubleValue());
            } else {
                return object instanceof List ? constructListMsg(object) : JsonUtil.toJsonString(object);
            }
        } else {
            return object.toString();
        }
    }

    /**
     * An empty or null list gives "-". Otherwise String elements are appended raw and others as
     * JSON, each followed by a comma, so ["a","b"] gives "a,b,".
     */
    private static String constructListMsg(Object object) {
        List<?> list = (List) object;
        if (CollectionUtils.isEmpty(list)) {
            return "-";
        } else {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i) instanceof String) {
                    sb.append(list.get(i));
                } else {
                    sb.append(JsonUtil.toJsonString(list.get(i)));
                }

                sb.append(",");
            }

            return sb.toString();
        }
    }
}
