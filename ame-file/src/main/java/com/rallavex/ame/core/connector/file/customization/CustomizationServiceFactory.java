/*
 * Maps each customization name to a CustomizationService, using the two services passed to the
 * constructor, and hands callers the service for a given name. A null name gets the default
 * service.
 */
package com.rallavex.ame.core.connector.file.customization;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * 定制化service工厂
 */
@Component
public class CustomizationServiceFactory {

    private Map<CustomizationNameEnum, CustomizationService> customizationServiceMap = new HashMap<>();

    private final CustomizationService defaultCustomizationService;

    private final CustomizationService cmbCustomizationService;

    public CustomizationServiceFactory(CustomizationService defaultCustomizationService, CustomizationService cmbCustomizationService) {
        this.customizationServiceMap.put(CustomizationNameEnum.DEFAULT, defaultCustomizationService);
        this.customizationServiceMap.put(CustomizationNameEnum.CMB, cmbCustomizationService);

        this.defaultCustomizationService = defaultCustomizationService;
        this.cmbCustomizationService = cmbCustomizationService;
    }

    public CustomizationService getCustomizationService(CustomizationNameEnum customizationNameEnum) {
        // A null name returns the default service without a map lookup. Non-null names go through
        // the map, which has an entry for both enum values.
        if (Objects.isNull(customizationNameEnum)) {
            return defaultCustomizationService;
        }
        return customizationServiceMap.get(customizationNameEnum);
    }
}
