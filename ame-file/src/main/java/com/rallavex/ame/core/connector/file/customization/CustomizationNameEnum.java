/*
 * Lists the available customizations. getByName matches names case-insensitively, so "cmb" gives
 * CMB, and returns DEFAULT for null or unknown names.
 */
package com.rallavex.ame.core.connector.file.customization;

public enum CustomizationNameEnum {

    DEFAULT,
    CMB;

    public static CustomizationNameEnum getByName(String name) {
        for (CustomizationNameEnum customizationNameEnum : CustomizationNameEnum.values()) {
            if (customizationNameEnum.name().equalsIgnoreCase(name)) {
                return customizationNameEnum;
            }
        }
        return DEFAULT;
    }
}
