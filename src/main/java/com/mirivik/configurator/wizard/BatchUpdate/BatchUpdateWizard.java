/*
 * Three-page dialog for updating several interfaces at once: choose interfaces, choose an update
 * file, then run the updates.
 */
package com.mirivik.configurator.wizard.BatchUpdate;

import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.wizard.Wizard;

import java.io.File;
import java.util.ArrayList;

import javafx.collections.ObservableMap;
import javafx.scene.layout.StackPane;

public class BatchUpdateWizard extends Wizard
{

  final ManimaInterface manimaInterface;

  /**
   * State shared between pages: SelectInterfacesPage fills interfaces, SelectFilePage sets
   * selectedFile, and RunUpdatePage reads both.
   */
  public final ArrayList<ManimaInterface> interfaces = new ArrayList<>();

  public File selectedFile;

  public BatchUpdateWizard(StackPane root, ManimaInterface manimaInterface, ObservableMap<String, ManimaInterface> manimaInterfaces)
  {
    super(root, "Batch update", new SelectInterfacesPage(manimaInterface, manimaInterfaces), new SelectFilePage(), new RunUpdatePage());
    this.manimaInterface = manimaInterface;
  }

  @Override
  public void finish()
  {
    // The base method calls exitPage on every page before the dialog is closed.
    super.finish();
    System.out.println("Finished");
    close();
  }

  @Override
  public void cancel()
  {
    super.cancel();
    System.out.println("Cancelled");
    close();
  }
}
