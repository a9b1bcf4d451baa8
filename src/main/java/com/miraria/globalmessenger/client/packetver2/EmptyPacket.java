package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Adds no fields or methods of its own; it carries only what BaseItem holds.
 */
public class EmptyPacket extends BaseItem {

}
