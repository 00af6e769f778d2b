/*
 * Holds one cached domain-to-IP mapping, stamped with its creation time in milliseconds, and
 * judges its staleness against ResolverConfig.cacheExpiry.
 */
package com.huawei.hms.framework.network.transport.dns.resolver.cache;

import com.huawei.hms.framework.network.transport.dns.resolver.ResolverConfig;

import java.util.Date;

class AddressEntry {
    String domain;
    String ip;
    /**
     * Holds the creation timestamp in epoch milliseconds, not a lifetime duration.
     */
    long ttl;

    public AddressEntry() {
    }

    public AddressEntry(String domain, String ip) {
        this.domain = domain;
        this.ip = ip;
        this.ttl = currentTime();
    }

    // Expired once the creation time lies further than the configured window from now, either way
    public boolean isExpired(){
        long now = currentTime();
        long diff = ttl - now;
        // With a 60000 ms window, an entry created 60001 ms ago gives diff -60001, so it counts as
        // expired.
        return diff < -ResolverConfig.cacheExpiry || diff > ResolverConfig.cacheExpiry;
    }

    @Override
    public String toString() {
        return "Addree{" +
                "domain='" + domain + '\'' +
                ", ip=" + ip +
                ", ttl=" + ttl +
                '}';
    }

    private long currentTime() {
        Date date = new Date();
        return date.getTime();
    }

}
