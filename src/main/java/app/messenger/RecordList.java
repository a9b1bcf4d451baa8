/*
 * A synchronized Vector of ChatRoom records with no behavior of its own.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.ChatRoom;

import java.util.Vector;

public class RecordList extends Vector<ChatRoom>{
    
    public RecordList() {
    }
}
