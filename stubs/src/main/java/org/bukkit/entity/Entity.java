// Stand-in for the Bukkit API: what can hit or be hit; players are the only entities here.
package org.bukkit.entity;

public abstract class Entity {}
