/*
 * Holds fixed minimum firmware version numbers for two device types and the GUI's own version, and
 * binds itself as a Guice module.
 */
package com.mirivik.configurator.services;

import com.google.inject.AbstractModule;

public class ManimaVersionService extends AbstractModule {
    public final int minMagnusVersion = 71;
    public final int minPolluxVersion = 19;
    public final int guiVersion = 6;

    @Override
    protected void configure() {
        bind(ManimaVersionService.class);
    }
}
