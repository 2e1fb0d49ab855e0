/*
 * Abstract base that joins BaseFragment with the DataTarget contract for typed data.
 */
package com.draderio.base.data;

import com.calvira.dradavo.base.BaseFragment;

public abstract class AbstractDataTarget<E> extends BaseFragment implements DataTarget<E> {
}
