/*
 * Ignores the response entirely and returns a new EmptyPacket2 from either overload, without
 * reading the string or the file.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.io.File;

import app.messenger.ResponseParser;

public class DefaultParser implements ResponseParser<EmptyPacket2> {

	@Override
	public EmptyPacket2 parse(String xml) {
		return new EmptyPacket2();
	}

	@Override
	public EmptyPacket2 parse(File file) {
		return new EmptyPacket2();
	}
}
