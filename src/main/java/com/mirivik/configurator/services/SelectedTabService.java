/*
 * Holds the currently selected parameter tab as a JavaFX property so views can react to selection
 * changes, and binds itself as a Guice module.
 */
package com.mirivik.configurator.services;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.mirivik.configurator.manima.ManimaParameterTab;

import javafx.beans.property.SimpleObjectProperty;

import org.jetbrains.annotations.Nullable;

@Singleton
public class SelectedTabService extends AbstractModule {

    /**
     * Null means no tab is selected; listeners on this property are notified whenever
     * setSelectedTabObserver changes it.
     */
    private SimpleObjectProperty<@Nullable ManimaParameterTab> selectedTabObserver = new SimpleObjectProperty<>();

    public SimpleObjectProperty<@Nullable ManimaParameterTab> getSelectedTabObserver() {
        return this.selectedTabObserver;
    }

    public @Nullable ManimaParameterTab getSelectedTab() {
        return this.selectedTabObserver.get();
    }

    public void setSelectedTabObserver(@Nullable ManimaParameterTab selectedtabObserver) {
        this.selectedTabObserver.set(selectedtabObserver);
    }

    @Override
    protected void configure() {
        bind(SelectedTabService.class);
    }
}
