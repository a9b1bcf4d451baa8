/*
 * Runs for each parsed GETFILES reply. It stores the rows through TalkHistoryHandler, then
 * broadcasts one completion intent carrying the room key, filter type, row count and oldest time.
 */
package app.messenger;

import android.content.Context;
import android.content.Intent;

import com.miraria.globalmessenger.client.packetver2.ItemQueryResult;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;

/**
 * GETFILES reply: a page of a room's files of one type. GetFilesMessage's parser puts ROOMKEY in
 * the title, the filter type in the key and the file rows in the items. The rows are stored like
 * GETTALK file rows, then the file list and photo viewers are told the count and oldest time.
 */
public class GetFilesHandler extends MessengerServiceRef<ItemQueryResult> {

    public GetFilesHandler(MessengerCenterService service) {
        super(service);
    }

    @Override
    public void handle(ItemQueryResult result) {
        Context context = getContext();
        // Without a room key nothing is stored and no completion is broadcast.
        if (result == null || context == null || result.getTitle() == null) {
            return;
        }
        // With no item list the broadcast still goes out, with count 0 and time 0.
        int count = 0;
        long first = 0L;
        if (result.getItems() != null) {
            count = result.getItems().size();
            // insertFiles returns the time that is sent as first.message_time.
            first = TalkHistoryHandler.insertFiles(context, result.getTitle(), result.getItems());
        }
        Intent intent = new Intent("com.miraria.globalmessenger.action.GET.FILES.COMPLETED");
        intent.putExtra("com.miraria.globalmessenger.extra.room.roomkey", result.getTitle());
        intent.putExtra("com.miraria.globalmessenger.extra.msg.gettalk.filter_type", result.getKey());
        intent.putExtra("com.miraria.globalmessenger.extra.talk.count", count);
        intent.putExtra("com.miraria.globalmessenger.extra.talk.first.message_time", first);
        broadcastIntent(intent);
    }
}
