/*
 * Collects, per message number, the latest create date reported for a room and sends those pairs
 * to the room through MessengerCenterService.inviteToRoom, in packets of at most ten. update and
 * scheduleUpdate both pass through recordChange, which drops repeats and fills the pending map.
 * update then sends at once or after 200 ms, depending on how recently it last fired, while
 * scheduleUpdate always waits 200 ms. Sending does not empty the pending map, so an entry goes out
 * again on every later send until removePending or cancel drops it.
 */
package app.messenger;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BatchedUpdateScheduler {
	private static final int MAX_INVITEES_SIZE_PER_PACKET = 10;
	private Context context; 
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructs
	 * the scheduler, and that thread must have one.
	 */
	private Handler handler = new Handler();
	private Runnable sendTask = new BatchSendTask(this);
	/**
	 * Maps each number to the create date still to be sent; recordChange creates it lazily, so it
	 * stays null until the first accepted change.
	 */
	private HashMap<String, String> pendingUpdates;
	/**
	 * Holds the last create date seen per number, used to drop repeats; clear empties only this
	 * map, so a number seen before counts as new again.
	 */
	private HashMap<String, String> lastKnownValues;
	private long lastSendTime = 0L;
	
	private boolean suppressed;
	private boolean enabled;
	private String roomKey;
	
	
	private static class BatchSendTask implements Runnable {
        /**
         * Held weakly so that a queued task does not keep the scheduler alive.
         */
        private WeakReference<BatchedUpdateScheduler> owner;
        
        BatchSendTask(BatchedUpdateScheduler anOwner) {
            owner = new WeakReference<BatchedUpdateScheduler>(anOwner);
        }
        
        @Override
        public void run() {
            BatchedUpdateScheduler anOwner = owner.get();
            if(anOwner == null){ // check if the owner has already been GC'ed
                return;
            }
            
            if(TextUtils.isEmpty(anOwner.roomKey) 
            		|| anOwner.pendingUpdates == null 
            		|| anOwner.pendingUpdates.size() <= 0){
            	return;
            }
            
            ArrayList<String> inviteeKeys = new ArrayList<String>();
        	ArrayList<String> inviteeDates = new ArrayList<String>();
        	// Example: 23 pending entries go out as packets of 10, 10 and 3, with keys and dates
        	// kept index-aligned in the two lists.
        	for(String key : anOwner.pendingUpdates.keySet()){
        		inviteeKeys.add(key);
				inviteeDates.add(anOwner.pendingUpdates.get(key));
				if (inviteeKeys.size() == MAX_INVITEES_SIZE_PER_PACKET) {
					MessengerCenterService.inviteToRoom(anOwner.context, anOwner.roomKey, inviteeDates, inviteeKeys);
					inviteeKeys.clear();
					inviteeDates.clear();
				}
        	}
        	if(inviteeKeys.size() > 0){
				MessengerCenterService.inviteToRoom(anOwner.context, anOwner.roomKey, inviteeDates, inviteeKeys);
			}
        }
    }
	
	public BatchedUpdateScheduler(Context context, boolean suppressed, boolean enabled){
		this.context = context;
		this.suppressed = suppressed;
		this.enabled = enabled;
	}
	
	/**
	 * Returns true when the caller should go on to send. The room key is stored before any check,
	 * so even a rejected call changes the room that a queued send targets. A null message2 throws
	 * on getNumber.
	 */
	private boolean recordChange(String roomKey, Message2 message2) {
		this.roomKey = roomKey;
		
		if(suppressed){
			return false;
		}
		
		if(!enabled){
			return false;
		}
		
		if(TextUtils.isEmpty(roomKey)){
			return false;
		}
		
		if(pendingUpdates == null){
			pendingUpdates = new HashMap<String, String>();
		}
		
		if(lastKnownValues == null){
			lastKnownValues = new HashMap<String, String>();
		}
		
		// The first sighting of a number is recorded here and made pending by the check below. A
		// repeat with the same date is dropped, and a changed date overwrites both maps.
		if(!lastKnownValues.containsKey(message2.getNumber())){
			lastKnownValues.put(message2.getNumber(), message2.getCreateDate() + "");
		} else {
			String oldValue = lastKnownValues.get(message2.getNumber());
			String currentValue = message2.getCreateDate() + "";
			if(currentValue.equals(oldValue)){
				return false;
			}
			lastKnownValues.put(message2.getNumber(), currentValue);
			pendingUpdates.put(message2.getNumber(), message2.getCreateDate() + "");
		}
		
		
		if(!pendingUpdates.containsKey(message2.getNumber())){
			pendingUpdates.put(message2.getNumber(), message2.getCreateDate() + "");
		}
		
		return true;
	}
	
	public void removePending(String roomKey, Message2 message) {
		if(TextUtils.isEmpty(roomKey)){
			return;
		}
		
		if(pendingUpdates != null){
			pendingUpdates.remove(message.getNumber());
		}
	}
	
	public void update(String roomKey, Message2 message2){
		if(!recordChange(roomKey, message2)){
			return;
		}
		
		scheduleSend();
	}
	
	public void clear(){
		if(lastKnownValues != null){
			lastKnownValues.clear();
		}
	}

	/**
	 * Records the change like update, but sends it with the next batch (200 ms later) instead of
	 * at once.
	 */
	public void scheduleUpdate(String roomKey, Message2 message2){
		if(!recordChange(roomKey, message2)){
			return;
		}
		handler.removeCallbacks(sendTask);
		handler.postDelayed(sendTask, 200);
	}

	/** Drops the scheduled send and everything still pending. */
	public void cancel(){
		handler.removeCallbacks(sendTask);
		if(pendingUpdates != null){
			pendingUpdates.clear();
		}
	}
	
	private void scheduleSend(){
		if(pendingUpdates.size() <= 0){
			return;
		}
		
		// Clear any scheduled task
		handler.removeCallbacks(sendTask);
		
		// Send immediately if the last request came more than 500 ms ago
		long now = System.currentTimeMillis();
		// Example: after a long pause, calls at 0, 300 and 900 ms behave as follows. The first
		// sends now; the second waits 200 ms because 300 is within 500 of 0; the third sends now
		// because 900 is past 300 + 500. A send that happens now runs on the calling thread.
		if(now > lastSendTime + 500){
			sendTask.run();
		} else {
			// otherwise schedule the task to run after 200ms
			handler.postDelayed(sendTask, 200);
		}
		
		// remember the time of this request
		lastSendTime = now;
	}
}
