// Stand-in for Paper's API: the base of every event.
package org.bukkit.event;

public abstract class Event {
}
