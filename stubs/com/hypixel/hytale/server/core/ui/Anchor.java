// Part of the stand-in for the game server API: where a UI element sits in its parent.
package com.hypixel.hytale.server.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public class Anchor {
    private final Map<String, Value<Integer>> sides = new LinkedHashMap<>();

    public void setTop(Value<Integer> value) { sides.put("Top", value); }
    public void setBottom(Value<Integer> value) { sides.put("Bottom", value); }
    public void setLeft(Value<Integer> value) { sides.put("Left", value); }
    public void setRight(Value<Integer> value) { sides.put("Right", value); }
    public void setWidth(Value<Integer> value) { sides.put("Width", value); }
    public void setHeight(Value<Integer> value) { sides.put("Height", value); }

    @Override
    public String toString() { return "Anchor" + sides; }
}
