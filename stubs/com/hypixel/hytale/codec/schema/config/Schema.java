// Part of the stand-in for the game server API: a description of a codec's document.
package com.hypixel.hytale.codec.schema.config;

public class Schema {
    private String markdownDescription;

    public void setMarkdownDescription(String markdownDescription) { this.markdownDescription = markdownDescription; }

    public String getMarkdownDescription() { return markdownDescription; }
}
