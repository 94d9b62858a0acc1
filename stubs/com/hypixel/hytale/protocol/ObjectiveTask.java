// Part of the stand-in for the game server API: an objective task as sent to a client.
package com.hypixel.hytale.protocol;

public class ObjectiveTask {
    public FormattedMessage taskDescriptionKey;
    public int currentCompletion;
    public int completionNeeded;
}
