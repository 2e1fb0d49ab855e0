/*
 * Adds nothing to UniFormListener; UniFormView takes its listener as this type.
 */
package com.draderio.mapzone.uniform.view;

public interface UniFormCallback extends UniFormListener {

}
