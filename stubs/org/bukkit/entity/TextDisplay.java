// Stand-in for Paper's API: a display that shows a line of text.
package org.bukkit.entity;

import org.bukkit.Location;

public class TextDisplay extends Display {
    private String text;
    private boolean seeThrough, shadowed;

    public TextDisplay(Location location) { super(EntityType.TEXT_DISPLAY, location); }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
}
