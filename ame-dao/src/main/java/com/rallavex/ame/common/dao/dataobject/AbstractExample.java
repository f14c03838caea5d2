/*
 * Base for per-table query conditions. Each subclass passes its Criteria constructor, and callers
 * build groups of conditions joined by "and", with the groups joined by "or". An optional order-by
 * text and row limit go alongside. Each stored Criterion says whether it has no value, a single
 * value or a list value, so the rendering template can choose its form.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * MyBatis Generator 风格 Example 的公共部分：or 条件组、order by 与 limit。
 * 各 mapper 通过 mapper/CommonMapper.xml 的 Example_Where_Clause / Example_Clause 读取。
 */
public abstract class AbstractExample<C extends AbstractExample.GeneratedCriteria<C>> {

    /**
     * Called by createCriteria for every new group.
     */
    private final Supplier<C> criteriaFactory;

    /**
     * getOredCriteria returns this list itself, so groups added later are seen by anyone already
     * holding it.
     */
    private final List<C> oredCriteria = new ArrayList<>();

    private String orderByClause;

    /**
     * Stays null until setLimit is called.
     */
    private Long limit;

    protected AbstractExample(Supplier<C> criteriaFactory) {
        this.criteriaFactory = criteriaFactory;
    }

    /**
     * 新建一组条件；只有第一组会自动加入，之后的组要用 or(criteria) 加入
     */
    public C createCriteria() {
        C criteria = criteriaFactory.get();
        // Example: the first createCriteria() call registers group A. A second call returns group
        // B unregistered, so B's conditions count only after or(B), and the list ends as [A, B].
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    public void or(C criteria) {
        oredCriteria.add(criteria);
    }

    public List<C> getOredCriteria() {
        return oredCriteria;
    }

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    /**
     * 一组用 and 连接的条件
     */
    public abstract static class GeneratedCriteria<T extends GeneratedCriteria<T>> {

        private final List<Criterion> criteria = new ArrayList<>();

        /**
         * True once add has stored at least one condition.
         */
        public boolean isValid() {
            return !criteria.isEmpty();
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        /**
         * 值为 null 时 "=" 写成 is null（如 task_platform 为空的任务），其余运算符不接受 null
         */
        @SuppressWarnings("unchecked")
        protected T add(String column, String operator, Object value) {
            // Examples: add("status", "in", list) stores "status in" with the list.
            // add("task_platform", "=", null) stores "task_platform is null" with no value.
            // add("id", ">", null) throws.
            if (value != null) {
                criteria.add(new Criterion(column + " " + operator, value));
            } else if ("=".equals(operator)) {
                criteria.add(new Criterion(column + " is null", null));
            } else {
                throw new IllegalArgumentException("Value for " + column + " cannot be null");
            }
            // The cast holds because each subclass binds T to itself, which lets its and-methods
            // chain.
            return (T) this;
        }
    }

    /**
     * 一个条件：无值（is null）、单值，或 in 的列表值
     */
    public static class Criterion {

        /**
         * The column and operator text, such as "id >", kept apart from the value.
         */
        private final String condition;

        private final Object value;

        Criterion(String condition, Object value) {
            this.condition = condition;
            this.value = value;
        }

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Exactly one of the three checks is true: null means no value, a List means a list value,
         * and anything else is a single value.
         */
        public boolean isNoValue() {
            return value == null;
        }

        public boolean isSingleValue() {
            return value != null && !(value instanceof List);
        }

        public boolean isListValue() {
            return value instanceof List;
        }
    }
}
