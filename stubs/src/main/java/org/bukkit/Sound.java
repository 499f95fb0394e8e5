// Stand-in for the Bukkit API: the sounds that LockIn's config.yml names.
package org.bukkit;

public enum Sound { ENTITY_PLAYER_LEVELUP, BLOCK_ANVIL_LAND }
