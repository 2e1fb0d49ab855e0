/*
 * Holds the text of one error in a public field that is set directly, with no checks.
 */
package com.tornelor;

/**
 * 服务器返回的一条错误
 */
public class ErrorEntry {
    public String message;
}
