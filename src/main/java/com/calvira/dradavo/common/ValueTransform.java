package com.calvira.dradavo.common;

/**
 * <p>转换接口</p>
 */
public interface ValueTransform {

    /**
     * An implementation receives the current value and returns the value to use instead.
     */
    float transformFloat(float currentValue);

    boolean transformBoolean(boolean currentValue);

}
