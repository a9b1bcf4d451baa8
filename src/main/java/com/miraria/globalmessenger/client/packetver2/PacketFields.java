/*
 * Holds four string slots named first to fourth, plus a room key, each with a getter and setter
 * and no checks. The class gives the slots no meaning of their own, so what each one holds depends
 * on the code that fills it.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class PacketFields extends BaseItem {
    private String second;
    private String first;
    private String fourth;
    private String third;
     
    public PacketFields() {}
     
    public String getSecond() { return second; }
      
    public String getFirst() { return first; }
    
    public String getThird() { return third; }
      
    public String getFourth() { return fourth; }

    public void setSecond(String second) { this.second = second; }
      
    public void setFirst(String first) { this.first = first; }
     
    public void setThird(String third) { this.third = third; }
      
    public void setFourth(String fourth) { this.fourth = fourth; }

    private String roomKey;

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }
}
