// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

/** No media or network: the library only keeps its started state. */
public class Endpoint {
    private boolean started;
    private int transports;

    public void libCreate() throws Exception {
    }

    public void libInit(EpConfig config) throws Exception {
    }

    /**
     * Counts ids from 0 and binds nothing; pjsua2 creates the transport here.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        return transports++;
    }

    public void libStart() throws Exception {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void libDestroy() {
        started = false;
    }

    public void delete() {
    }
}
