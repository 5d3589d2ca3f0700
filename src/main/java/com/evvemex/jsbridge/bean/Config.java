/*
 * Data holder for a configuration response: a server time, an update entry, a raw config string
 * and lists of adverts grouped by string key. Every field is read and written only through plain
 * getters and setters.
 */
package com.evvemex.jsbridge.bean;

import java.util.List;
import java.util.Map;

public class Config {

    private long servertime;
    private Update update;
    private String config;
    private Map<String,List<Advert>> advs;


    public long getServertime() {
        return servertime;
    }

    public void setServertime(long servertime) {
        this.servertime = servertime;
    }

    public Update getUpdate() {
        return update;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Map<String, List<Advert>> getAdvs() {
        return advs;
    }

    public void setAdvs(Map<String, List<Advert>> advs) {
        this.advs = advs;
    }
}
