package com.hp.lpp.message.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * The settings to write to a device; only the attributes set here are written.
 */
public class SystemConfig {
    private final Map<SystemConfigAttribute, Integer> values = new EnumMap<>(SystemConfigAttribute.class);

    /**
     * @return this config, so several settings can be chained
     */
    public SystemConfig set(SystemConfigAttribute attribute, int value) {
        values.put(attribute, value);
        return this;
    }

    /**
     * @return the value set for the attribute, or null if it is not written
     */
    public Integer getValue(SystemConfigAttribute attribute) {
        return values.get(attribute);
    }
}
