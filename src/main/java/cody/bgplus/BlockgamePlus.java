package cody.bgplus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main class: holds the shared logger. Everything else lives in
 * the client package (this is a client-only mod).
 */
public class BlockgamePlus {
    public static final Logger LOGGER = LoggerFactory.getLogger("Blockgame+");
}
