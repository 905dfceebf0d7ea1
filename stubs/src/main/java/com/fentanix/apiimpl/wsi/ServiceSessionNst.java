// Stand-in for the repository host's ServiceSessionNst: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi;

/**
 * A web-service session; the stand-in keeps nothing of it (not even its URL).
 */
public class ServiceSessionNst {

    public ServiceSessionNst(String url) {
    }
}
