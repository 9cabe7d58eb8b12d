/*
 * Guice assisted-injection factory building a PlayerTabController for a given Player.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.Player;

public interface PlayerTabControllerFactory {
    PlayerTabController create(Player player);
}
