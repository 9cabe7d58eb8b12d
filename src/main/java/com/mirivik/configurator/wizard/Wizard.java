/*
 * Dialog that shows one WizardPage at a time, with Previous, Next, Cancel and Finish buttons.
 * Button clicks are passed to the current page, which may call back into nextPage, priorPage or
 * finish. navTo switches pages: it exits the old page, records it for Previous, shows the new
 * page, then runs its pageLoaded hook. Pages turn buttons on and off through the public setters.
 */
package com.mirivik.configurator.wizard;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.mirivik.configurator.manima.DialogButton;

import java.util.ArrayList;
import java.util.Stack;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class Wizard extends JFXDialog
{
    /**
     * List order is the order in which Next moves through the pages.
     */
    protected ObservableList<WizardPage> pages = FXCollections.observableArrayList();

    private static final int UNDEFINED = -1;

    /**
     * Indices of the pages left by going forward. Previous pops from here. Example with pages 0, 1
     * and 2: Next, Next gives history [0, 1] at page 2; Previous pops 1 and leaves [0].
     */
    private Stack<Integer> history = new Stack<>();
    /**
     * Stays UNDEFINED until the first navTo, so the first page has no previous page to exit or
     * push.
     */
    private int curPageIdx = UNDEFINED;

    protected final JFXDialogLayout content = new JFXDialogLayout();

    protected JFXButton priorButton, nextButton, cancelButton, finishButton;

    protected Wizard(StackPane root, String title, WizardPage ... nodes)
    {
        super(root, null, DialogTransition.CENTER, true);

        setContent(content);

        // The underscore marks the mnemonic letter, such as Alt+P for Previous.
        priorButton     = new JFXButton("_Previous");
        nextButton      = new JFXButton("_Next");
        cancelButton    = new JFXButton("Cancel");
        finishButton    = new JFXButton("_Finish");

        content.setHeading(new Text(title));

        setupButtons();

        content.setActions(priorButton, nextButton, cancelButton, finishButton);

        pages.addAll(nodes);

        // Each page is linked to this wizard before navTo(0), so the first page's pageLoaded can
        // call getWizard.
        for (WizardPage page : pages) {
            page.setWizard(this);
        }

        navTo(0);
    }

    private void setupButtons()
    {
        priorButton.getStyleClass().add("button-text-secondary");
        nextButton.getStyleClass().add("button-text-secondary");
        cancelButton.getStyleClass().add("button-text-secondary");
        finishButton.getStyleClass().add("button-text-secondary");

        // Escape triggers Cancel and Enter triggers Finish.
        cancelButton.setCancelButton(true);
        finishButton.setDefaultButton(true);

        priorButton.setOnAction(event -> prevPageAction());
        nextButton.setOnAction(event -> nextPageAction());
        cancelButton.setOnAction(event -> cancelPageAction());
        finishButton.setOnAction(event -> finishPageAction());
    }

    /**
     * Replaces the standard four buttons with buttons built from the given list. Their clicks go
     * to dynamicButtonClicked.
     */
    public void setButtons(ArrayList<DialogButton> buttons)
    {
        ArrayList<JFXButton> buttonList = new ArrayList<>();
        for (DialogButton buttonProperties : buttons)
        {
            JFXButton button = new JFXButton(buttonProperties.name);
            button.setOnAction(event -> dynamicButtonClicked(buttonProperties));
            button.getStyleClass().add("button-text-secondary");
            buttonList.add(button);
        }
        content.setActions(buttonList);
    }

    /**
     * Overridable handler for a dynamic button click. (Base method does nothing)
     * @param dialogButton The button that was clicked
     */
    protected void dynamicButtonClicked(DialogButton dialogButton)
    {
        // no default code
    }

    /**
     * The click is passed to the current page, so a page can check its own state before moving on,
     * as the batch update pages do.
     */
    protected void nextPageAction() {
        WizardPage curPage = pages.get(curPageIdx);

        curPage.nextPage();
    }

    protected void prevPageAction() {
        WizardPage curPage = pages.get(curPageIdx);

        curPage.priorPage();
    }

    protected void cancelPageAction() {
        cancel();
    }

    protected void finishPageAction() {
        WizardPage curPage = pages.get(curPageIdx);

        curPage.finish();
    }

    protected void nextPage()
    {
        if (hasNextPage())
        {
            navTo(curPageIdx+1);
        }
    }

    protected void priorPage()
    {
        if (hasPriorPage())
        {
            // Pops without pushing, so going back never adds to the history.
            navTo(history.pop(), false);
        }
    }

    public boolean hasNextPage()
    {
        return (curPageIdx < pages.size()-1);
    }

    protected boolean hasPriorPage()
    {
        return !history.isEmpty();
    }

    protected void navTo(int nextPageIdx, boolean pushHistory)
    {
        // An index out of range is ignored, and the current page stays.
        if (nextPageIdx < 0 || nextPageIdx >= pages.size())
        {
            // index out of range: nothing to do
        } else
        {
            if (curPageIdx != UNDEFINED)
            {
                WizardPage curPage = pages.get(curPageIdx);

                // The old page gets exitPage before the new one is shown.
                curPage.exitPage();     // exit that page

                if (pushHistory)        // push to history only if we're going deeper into pages
                {
                    history.push(curPageIdx);
                }
            }


            WizardPage nextPage = pages.get(nextPageIdx);
            curPageIdx = nextPageIdx;

            // The body is cleared so that only one page is shown at a time.
            content.getBody().clear();
            content.getBody().add(nextPage);

            nextPage.manageButtons();
            // pageLoaded runs last, so the button states it sets are the ones that remain.
            nextPage.pageLoaded();
        }
    }

    protected void navTo(int nextPageIdx)
    {
        navTo(nextPageIdx, true);
    }

    protected void navTo(String id)
    {
        // Goes to the first page whose node id matches, and records the current page for Previous.
        // An unknown id does nothing.
        if (id == null) return;

        pages.stream()
                .filter(page -> id.equals(page.getId()))
                .findFirst()
                .ifPresent(page -> navTo(pages.indexOf(page)));
    }

    public void closeAllListeners()
    {
        for (WizardPage page : pages)
        {
            // Calls exitPage on every page, including pages that were never shown.
            page.exitPage();
        }
    }

    protected void finish()
    {
        closeAllListeners();
    }

    protected void cancel()
    {
        closeAllListeners();
    }

  /**
   * Pages use these setters to control the buttons from pageLoaded and from their own listeners.
   */
  public void setNextButtonDisabled(Boolean value)
  {
    nextButton.setDisable(value);
  }

  public void setPreviousButtonDisabled(Boolean value)
  {
    priorButton.setDisable(value);
  }

  public void setFinishButtonDisabled(Boolean value)
  {
    finishButton.setDisable(value);
  }

  public void setCancelButtonDisabled(Boolean value)
  {
    cancelButton.setDisable(value);
  }
}
