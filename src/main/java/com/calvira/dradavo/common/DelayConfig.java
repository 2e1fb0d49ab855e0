/*
 * Holds a mutable global default thread wait time of 500.
 */
package com.calvira.dradavo.common;

//延时配置
public class DelayConfig {
    public  static int defaultDelay=500;  //默认线程等待时间
}
