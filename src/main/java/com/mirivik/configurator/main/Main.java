/*
 * Starts the desktop configurator. main tags the process with a Windows application user model ID
 * through a JNA-bound shell32 call, then launches JavaFX under a Guice-backed application. init
 * registers three service modules and stores the instance statically. start then builds the window
 * from Main.fxml inside a StackPane root, which is exposed both statically and through the stage
 * properties.
 */
package com.mirivik.configurator.main;

import com.cathive.fx.guice.GuiceApplication;
import com.cathive.fx.guice.GuiceFXMLLoader;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.ManimaVersionService;
import com.mirivik.configurator.services.SelectedInterfaceService;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.WString;

import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import utils.LogManager;

public class Main extends GuiceApplication {
    /**
     * Set in init, so getInjectorStatic throws a NullPointerException if it is called before the
     * framework has run init.
     */
    private static Main sApplication;
    private static StackPane rootNode;
    @Inject
    private GuiceFXMLLoader fxmlLoader;
    
    static {
        // JNA direct mapping binds this class's native methods to the shell32 library when the
        // class loads, before main can call them.
        Native.register("shell32");
    }

    public static void main(String[] args) {
        new LogManager();
        setCurrentProcessExplicitAppUserModelID(Main.class.getName());
        // launch blocks until the JavaFX application ends, and System.exit then ends any threads
        // still running.
        Application.launch(args);
        System.exit(0);
    }
    
    public static void setCurrentProcessExplicitAppUserModelID(String appID){
    	// A nonzero HRESULT means the call failed; it becomes an unchecked exception that aborts
    	// main before the UI is launched.
    	if (SetCurrentProcessExplicitAppUserModelID(new WString(appID)).longValue() != 0){
    	    throw new RuntimeException("unable to set current process explicit AppUserModelID to: " + appID);
    	}
    }
    
    private static native NativeLong SetCurrentProcessExplicitAppUserModelID(WString appID);
    
    public static Injector getInjectorStatic() {
        return sApplication.getInjector();
    }

    @Override
    public void init(List<Module> modules) {
        sApplication = this;
        // The framework builds the injector from this list, so every service module used for
        // injection is added here.
        modules.add(new ManimaInterfaceService());
        modules.add(new SelectedInterfaceService());
        modules.add(new ManimaVersionService());
    }

    @Override
    public void start(Stage stage) {
        try {
            Parent parent;
            parent = (Parent) fxmlLoader.load(this.getClass().getResource("/fxml/Main.fxml")).getRoot();
            rootNode = new StackPane();
            rootNode.getStylesheets().add(this.getClass().getResource("/fxml/stylesheet.css").toString());
            rootNode.getChildren().add(parent);
            Scene scene = new Scene(rootNode);
            stage.setScene(scene);
            stage.setTitle("MaNima LED Interface");
            stage.getIcons().add(new Image("images/Manima_con.png"));

            stage.setMinHeight(514);
            stage.setMinWidth(716);

            // Stored under fixed string keys so code holding the stage can retrieve the host
            // services, the application, the stage and the root node.
            stage.getProperties().put("hostServices", this.getHostServices());
            stage.getProperties().put("application", this);
            stage.getProperties().put("stage", stage);
            stage.getProperties().put("rootnode", rootNode);
            stage.show();
            
            // Closing the window ends the whole process rather than only the JavaFX runtime.
            stage.setOnCloseRequest(e -> System.exit(0));

            this.getClass().getPackage().getImplementationVersion();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public static StackPane getRootNode() {
        return rootNode;
    }
}
