package com.lorvetec.common.form;

/**
 * The GPS callback handed to a FormHandler; the recorder delivers its fixes to it.
 */
public interface GpsCallback extends GpsResultListener {
}
