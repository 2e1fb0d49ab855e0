/*
 * Marker interface without methods, accepted by HandlerRegistry.registerCallback.
 */
package com.calvira.dradavo.base.model;

public interface AdjunctCallback {
}
