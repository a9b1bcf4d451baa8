/*
 * Wraps the single result of a ResultHolder2 in a one-item vector and passes it to
 * ContactProviderHelper's batch status update; a null holder is ignored.
 */
package app.messenger;

import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

import java.util.Vector;

public class RoomUpdateHandler extends MessengerServiceRef<ResultHolder2> {

    public RoomUpdateHandler(MessengerCenterService context) {
        super(context);
    }

    @Override
    public void handle(ResultHolder2 param) {
        if (param != null) {
            Vector<ContactList.Item> values = new Vector<ContactList.Item>();
            values.add(param.getResult());
            ContactProviderHelper.getInstance().updateContactStatusBatch(getContext(), values);
        }
    }
}
