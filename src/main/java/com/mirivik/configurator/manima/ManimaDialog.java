/*
 * Groups a dialog's title, description, parameters and buttons; the constructor keeps the given
 * lists themselves, so later changes by the caller show here.
 */
package com.mirivik.configurator.manima;

import java.util.ArrayList;

public class ManimaDialog {
    
    ManimaDialog(String title, String description, ArrayList<ManimaParameter> parameters, ArrayList<DialogButton> buttons) {
        this.title = title;
        this.description = description;
        this.parameters = parameters;
        this.buttons = buttons;

    }

    public String title,description;
    public ArrayList<ManimaParameter> parameters;
    public ArrayList<DialogButton> buttons;
    
    
    
}
