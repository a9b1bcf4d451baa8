/*
 * Copies the fields of a call-result packet into a SipRequestData and sends it as the single extra
 * of one broadcast.
 */
package app.messenger;

import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.NameAddressPacket;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * ALARM/SIPRESULT: the callee's answer to a call request. SipResultPacket's parser puts RESULT in
 * the status code, FROM_USERKEY in the city, TO_USERKEY in the address, SIPKEY in the zip and
 * ROOMKEY in the name. The call screen gets it as request data on the sip.result.call action and
 * ends or connects the call by the result code.
 */
public class SipResultHandler extends MessengerServiceRef<NameAddressPacket> {

    public SipResultHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(NameAddressPacket packet) {
        // A packet without the call key (zip) is dropped, so every broadcast result names its
        // call. Unlike the other handlers, this one does not check for a context.
        if (packet == null || packet.getZip() == null) {
            return;
        }
        SipRequestData requestData = new SipRequestData();
        requestData.setFromUserKey(packet.getCity());
        requestData.setTargetNumber(packet.getAddress());
        requestData.setSipKey(packet.getZip());
        requestData.setMsgRoomKey(packet.getName());
        // The status code becomes the result that the receiver acts on. The other fields are
        // copied as they are, nulls included.
        requestData.setResult(packet.getStatusCode());
        Intent intent = new Intent("com.miraria.globalmessenger.sip.result.call");
        intent.putExtra("com.miraria.globalmessenger.extra.sip.request.data", requestData);
        // The call screen registers this action as a global receiver, so it is not sent locally.
        sendBroadcast(intent);
    }
}
