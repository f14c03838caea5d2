/*
 * Defines the four status values a schedule can hold.
 */
package com.rallavex.ame.core.service.model.schedule;

public enum ScheduleStatusEnum {
    INIT, PROCESSING, SUCCESS, FAILED
}
