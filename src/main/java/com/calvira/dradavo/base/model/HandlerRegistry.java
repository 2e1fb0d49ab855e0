/*
 * Process-wide registry mapping type strings to AdjunctHandler instances, with a fallback default
 * handler. Keys are upper-cased on both register and lookup, so matching ignores case.
 */
package com.calvira.dradavo.base.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HandlerRegistry {
    private static HandlerRegistry instance;
    private AdjunctHandler defaultHandler;
    private Map<String, AdjunctHandler> handlers = new HashMap<>();

    /**
     * Lazily creates the single instance, re-checking under the class lock.
     */
    public static HandlerRegistry getInstance() {
        if (instance == null) {
            synchronized (HandlerRegistry.class) {
                if (instance == null) {
                    instance = new HandlerRegistry();
                }
            }
        }
        return instance;
    }

    private HandlerRegistry() {

    }

    public void setDefaultHandler(AdjunctHandler handler){
        defaultHandler =handler;
    }

    public void register(String type, AdjunctHandler handler) {
        // A null or empty type is stored under "", so a later null or empty lookup finds that
        // handler.
        if(TextUtils.isEmpty(type))type="";
        handlers.put(type.toUpperCase(), handler);
    }

    /**
     * Example: after register("photo", h), getHandler("Photo") returns h, while an unregistered
     * "video" returns the default handler, which is null until setDefaultHandler is called.
     */
    public AdjunctHandler getHandler(String type) {
        if(TextUtils.isEmpty(type))type="";
        AdjunctHandler handler=handlers.get(type.toUpperCase());
        if(handler ==null)
            handler=defaultHandler;
        return handler;
    }

    public void registerCallback(AdjunctCallback callback){

    }
}
