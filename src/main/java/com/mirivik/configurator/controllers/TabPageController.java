/*
 * Base for pages shown as tabs in the main window: subclasses supply the Tab from their FXML and a
 * page name, while visibility, enablement and ordering are handled here through the main
 * controller. Hiding and showing ask the main controller to change the tab's visibility, while
 * disabling keeps the tab but greys it and explains why in a tooltip; enabling clears that
 * tooltip.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;

public abstract class TabPageController extends PageController {
  /**
   * Defaults to 0 until setPriority is called.
   */
  int
      priority; //Sert à mettre en ordre les onglets
  @FXML Tab tab;

  Tab getTab() {
    return tab;
  }

  abstract String getPageName();

  /**
   * No-ops by default; pages that poll the device override them.
   */
  @Override
  void pageActivated() {}

  @Override
  void pageDeactivated() {}

  public void setPriority(int priority) {
    this.priority = priority;
  }

  //Permet le tri entre onglets, priorité la plus haute en premier
  public int comparePriority(TabPageController other) {
    // Arguments are swapped to sort descending: for this 200 and other 100, compare(100, 200) is
    // -1, so this page comes first; equal priorities give 0.
    return Integer.compare(other.priority, this.priority);
  }


  @Override
  void showPage() {
    main.setTabVisible(getTab(), true); //Affiche l'onglet
  }

  @Override
  void hidePage(String reason) {
    main.setTabVisible(getTab(), false);//Masque l'onglet
  }

  @Override
  void enablePage() {
    getTab().setDisable(false);
    getTab().setTooltip(null);
  }

  @Override
  void disablePage(String reason) {
    getTab().setDisable(true);
    Tooltip tooltip = new Tooltip(reason);
    getTab().setTooltip(tooltip);
  }

  /**
   * Guice calls this setter after construction, so subclasses whose initialize needs main during
   * construction must also set it in their constructor.
   */
  @Inject
  public void setMainController(Maincontroller maincontroller) {
    this.main = maincontroller;
  }
}
