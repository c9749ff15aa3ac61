/*
 * Change-event names that render as JSON with the key escaped; a null key becomes the text null.
 */
package com.garralin.vtile.tools.redis;

public enum RedisEvent {
    INSERT, DELETE, UPDATE;

    public String toJsonBean(String key){
        return String.format("{\"eventType\":\"%s\", \"key\": \"%s\"}", this.name(),
                String.valueOf(key).replace("\\", "\\\\").replace("\"", "\\\""));
    }
}
