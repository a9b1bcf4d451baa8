/*
 * Handles a LabelCount response from the messenger service by setting a room's favourite flag in
 * local chat data, and ignores null results and non-positive status codes.
 */
package app.messenger;

import com.miraria.globalmessenger.client.packetver2.LabelCount;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

public class ActionResultHandler extends MessengerServiceRef<LabelCount> {

  public ActionResultHandler(MessengerCenterService svc) {
    super(svc);
  }

  @Override
  public void handle(LabelCount result) {
    if (result == null || result.getStatusCode() <= 0) {
      return;
    }

    // A count of 0 stores 1 and any other count stores 0, so a count of 3 stores 0.
    ChatDataAccess.getInstance().updateRoomFavourite(getService(), result.getLabelKey(),
        (result.getCount() == 0 ? 1 : 0));
  }

}
