/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.calvira.dradavo.location;

public interface Marker {

}
