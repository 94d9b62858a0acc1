// Part of the stand-in for the game server API: which side an interaction waits for.
package com.hypixel.hytale.protocol;

public enum WaitForDataFrom { Client, Server, None }
