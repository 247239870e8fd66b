/*
 * Holds the account fields a connection is opened on; only id can be read back, and BrtConnection
 * uses it in its log lines, while providerId, brtUrl and sn are only set.
 */
package com.stream.brt.client.brtconn;

/** The account a player's connection runs on. */
public class BrtRuntime {
    private String id;
    private String providerId;
    private String brtUrl;
    private String sn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setBrtUrl(String brtUrl) {
        this.brtUrl = brtUrl;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
