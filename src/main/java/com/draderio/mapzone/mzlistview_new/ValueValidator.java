package com.draderio.mapzone.mzlistview_new;

/**
 * 以值类型为参数的标记接口
 *
 * @param <E> 值的类型
 */
public interface ValueValidator<E> {

}
