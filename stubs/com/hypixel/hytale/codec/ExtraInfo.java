// Part of the stand-in for the game server API: context handed through encoding and decoding.
package com.hypixel.hytale.codec;

public class ExtraInfo {
    public static final ThreadLocal<ExtraInfo> THREAD_LOCAL = ThreadLocal.withInitial(ExtraInfo::new);

    public ExtraInfo() {
    }
}
