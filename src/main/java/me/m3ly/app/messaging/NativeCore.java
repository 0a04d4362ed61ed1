/*
 * A single call that exchanges request bytes for response bytes; the repository wraps whatever it
 * throws.
 */
package me.m3ly.app.messaging;

interface NativeCore {
    byte[] execute(byte[] request) throws Exception;
}
