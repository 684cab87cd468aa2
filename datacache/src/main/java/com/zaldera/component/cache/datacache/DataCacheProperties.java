/*
 * Holds two mutable cache settings with defaults, a timeout of 180 and a scheduled-prune flag that
 * starts true, behind plain getters and setters.
 */
package com.zaldera.component.cache.datacache;

public class DataCacheProperties {

    /**
     * 缓存过期时间
     */
    private long timeout = 180;

    /**
     * 是否定时清除过期的数据
     */
    private boolean schedulePrune = true;

    public long getTimeout() {
        return timeout;
    }

    public boolean isSchedulePrune() {
        return schedulePrune;
    }

    /**
     * Stores any long as given, including zero or negatives, with no range check.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setSchedulePrune(boolean schedulePrune) {
        this.schedulePrune = schedulePrune;
    }
}
