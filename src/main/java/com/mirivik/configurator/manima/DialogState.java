/*
 * Tracks one multi-step dialog. Each step's parameters are pushed as a list, and earlier values
 * with the same names are dropped. Moving forward or back sends the action, together with the
 * flattened list of all steps, to the owning interface object. Closing the dialog clears that
 * object's dialogState reference to this state.
 */
package com.mirivik.configurator.manima;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;

public class DialogState {
    ManimaInterface manimaInterface;

    public SimpleBooleanProperty ready = new SimpleBooleanProperty(false);
    public SimpleObjectProperty<ManimaDialog> dialog = new SimpleObjectProperty<ManimaDialog>();
    public SimpleListProperty<DialogButton> buttons = new SimpleListProperty<DialogButton>(FXCollections.observableArrayList());
    public SimpleListProperty<ManimaParameter> dialogParameters = new SimpleListProperty<ManimaParameter>(FXCollections.observableArrayList());
    public ArrayList<ArrayList<ManimaParameter>> parameters = new ArrayList<>();
    public ManimaParameterCategory category;

    DialogState(ManimaInterface manimaInterface, ManimaParameterCategory category){
        this.manimaInterface = manimaInterface;

        this.category = category;
    }

    public void previousStep(String action){
        // Going back discards the newest step's parameters before calling the action; with no
        // steps stored, it only calls the action.
        if(parameters.size()>0) parameters.remove(parameters.size()-1);
        callAction(action);
    }

    public void nextStep(String action){
        callAction(action);
    }

    /**
     * Parameters are matched by name. For example, if step one holds [a, b] and the new list holds
     * [b, c], b is removed from step one, leaving [a], and then [b, c] is appended. A step emptied
     * this way is removed entirely.
     */
    public void addParameters(ArrayList<ManimaParameter> newParameters){
        // remove old parameters
        Iterator<ArrayList<ManimaParameter>> listIterator = parameters.iterator();
        while(listIterator.hasNext()){
            ArrayList<ManimaParameter> parameterList = listIterator.next();
            Iterator<ManimaParameter> i = parameterList.iterator();
            while(i.hasNext()){
                ManimaParameter manimaParameter = i.next();
                for(ManimaParameter newParameter : newParameters)
                    if(manimaParameter.nameProperty().get().equals(newParameter.nameProperty().get())) i.remove();
            }
            if(parameterList.isEmpty()) listIterator.remove();
        }

        // Add new parameters
        parameters.add(newParameters);
    }

    private void callAction(String action){
        ArrayList<ManimaParameter> combinedParameterList = new ArrayList<>();
        for(ArrayList<ManimaParameter> parameter : parameters){
            combinedParameterList.addAll(parameter);
        }

        manimaInterface.callAction(action, category, null, combinedParameterList);
    }

    public void dialogClosed(){
        manimaInterface.dialogState = null;

    }

}
