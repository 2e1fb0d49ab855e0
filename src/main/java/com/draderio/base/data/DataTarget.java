/*
 * Contract for a receiver of data of type E that can report validity.
 */
package com.draderio.base.data;

public interface DataTarget<E> {

    void setData(E data);

    boolean isValid();

}
