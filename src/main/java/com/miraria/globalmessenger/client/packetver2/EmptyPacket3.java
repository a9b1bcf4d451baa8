/*
 * Adds no fields or methods, so instances hold only BaseItem state.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class EmptyPacket3 extends BaseItem {
}
