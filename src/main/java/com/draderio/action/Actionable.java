package com.draderio.action;

/**
 * Declares no members, so implementing it adds no obligations.
 */
public interface Actionable {}
