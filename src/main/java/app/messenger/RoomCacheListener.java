/*
 * A plain HashMap from String keys to ChatRoom values, with no behavior of its own.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.ChatRoom;

import java.util.HashMap;

public class RoomCacheListener extends HashMap<String, ChatRoom> {
}
