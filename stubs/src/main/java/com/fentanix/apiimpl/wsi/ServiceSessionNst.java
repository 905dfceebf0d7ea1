// Stand-in for the repository host's ServiceSessionNst: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi;

/**
 * A web-service session; it only holds its URL.
 */
public class ServiceSessionNst {

    private final String url;

    public ServiceSessionNst(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
