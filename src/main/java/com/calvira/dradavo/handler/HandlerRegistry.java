/*
 * Process-wide singleton, created eagerly, that maps string ids to ActionHandler objects;
 * getHandler returns null for an id with no entry.
 */
package com.calvira.dradavo.handler;

import java.util.HashMap;

public class HandlerRegistry {
	private static HandlerRegistry instance = new HandlerRegistry();
	private HashMap<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

	private HandlerRegistry() {
	}

	public static HandlerRegistry getInstance() {
		return instance;
	}

	public ActionHandler getHandler(String id) {
		return this.handlers.get(id);
	}
}
