/*
 * Returns a new EmptyPacket3 for any string or file without reading it, so the input's content
 * never affects the result.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.io.File;

import app.messenger.ResponseParser;

public class DefaultParser2 implements ResponseParser<EmptyPacket3> {
    
    @Override
    public EmptyPacket3 parse(String xml) {
        return new EmptyPacket3();
    }

    @Override
    public EmptyPacket3 parse(File xml) {
        return new EmptyPacket3();
    }
}
