/*
 * A BaseItem subclass that adds no members, so it carries only inherited state.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class EmptyPacket2 extends BaseItem {
}
