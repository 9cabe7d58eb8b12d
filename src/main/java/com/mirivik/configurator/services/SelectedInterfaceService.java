/*
 * Holds the currently selected device interface as a JavaFX property, so views can bind to or
 * listen for selection changes. As a Guice module it also binds the FXML loader provider and
 * installs assisted-inject factories for the cell, tab and category controllers.
 */
package com.mirivik.configurator.services;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.mirivik.configurator.controllers.DMXPortCellControllerFactory;
import com.mirivik.configurator.controllers.ExtensionTriggerCellControllerFactory;
import com.mirivik.configurator.controllers.MappingPortCellControllerFactory;
import com.mirivik.configurator.controllers.ParameterCategoryControllerFactory;
import com.mirivik.configurator.controllers.ParameterTabControllerFactory;
import com.mirivik.configurator.controllers.PlayerTabControllerFactory;
import com.mirivik.configurator.controllers.TriggerCellControllerFactory;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.provider.FXMLLoaderProvider;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXMLLoader;

import org.jetbrains.annotations.Nullable;

@Singleton
public class SelectedInterfaceService extends AbstractModule {

    /**
     * The value may be null when no interface is selected; getSelectedInterface() then returns
     * null as well.
     */
    private SimpleObjectProperty<@Nullable ManimaInterface> selectedInterfaceObserver = new SimpleObjectProperty<>();

    public SimpleObjectProperty<@Nullable ManimaInterface> getSelectedInterfaceObserver() {
        return this.selectedInterfaceObserver;
    }

    public @Nullable ManimaInterface getSelectedInterface() {
        return this.selectedInterfaceObserver.get();
    }

    /**
     * Setting the property notifies every listener registered on the property returned by
     * getSelectedInterfaceObserver().
     */
    public void setSelectedInterfaceObserver(@Nullable ManimaInterface selectedInterfaceObserver) {
        this.selectedInterfaceObserver.set(selectedInterfaceObserver);
    }

    @Override
    protected void configure() {
        bind(FXMLLoader.class).toProvider(FXMLLoaderProvider.class);
        bind(SelectedInterfaceService.class);
        // Each FactoryModuleBuilder generates an implementation of the named factory interface, so
        // controllers can be built with runtime arguments alongside their injected dependencies.
        install(new FactoryModuleBuilder().build(DMXPortCellControllerFactory.class));
        install(new FactoryModuleBuilder().build(MappingPortCellControllerFactory.class));
        install(new FactoryModuleBuilder().build(TriggerCellControllerFactory.class));
        install(new FactoryModuleBuilder().build(PlayerTabControllerFactory.class));
        install(new FactoryModuleBuilder().build(ParameterCategoryControllerFactory.class));
        install(new FactoryModuleBuilder().build(ExtensionTriggerCellControllerFactory.class));
        install(new FactoryModuleBuilder().build(ParameterTabControllerFactory.class));
    }
}
