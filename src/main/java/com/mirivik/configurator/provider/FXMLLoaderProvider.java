package com.mirivik.configurator.provider;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import javafx.fxml.FXMLLoader;

/**
 * A new FXMLLoader for every injection; controllers of included views come from the injector.
 */
public class FXMLLoaderProvider implements Provider<FXMLLoader> {
    @Inject
    private Injector injector;

    @Override
    public FXMLLoader get() {
        FXMLLoader loader = new FXMLLoader();
        loader.setControllerFactory(injector::getInstance);
        return loader;
    }
}
