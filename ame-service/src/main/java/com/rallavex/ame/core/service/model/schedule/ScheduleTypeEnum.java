/*
 * Defines schedule types, of which SCHEMA is the only constant.
 */
package com.rallavex.ame.core.service.model.schedule;

public enum ScheduleTypeEnum {

    SCHEMA
}
