package com.bea.workshop.cmdline.scriptgen.ui;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.osgi.framework.Bundle;

/**
 * Wizard to generate an Ant Script
 */
public final class ExportAntScriptWizard extends Wizard implements IExportWizard
{
   // Creation Data
   private IStructuredSelection selection;
   // UI Controls
   private ExportAntScriptPage page;

   public boolean performFinish()
   {
      // Finishing is delegated to the single page, which always returns true, so the wizard
      // closes.
      return this.page.performFinish();
   }

   public void addPages()
   {
      // Uses the selection stored by init, so init must run before addPages.
      this.page = new ExportAntScriptPage(this.selection);
      addPage(page);
   }

   /**
    * Initializes this creation wizard using the passed workbench and selection objects.
    * These parameters are for creation time.
    *
    * @param workbench the current workbench (ignored)
    * @param selection the current selection
    */
   public void init(IWorkbench workbench, IStructuredSelection selection)
   {
      setWindowTitle(Resources.wizardTitle);
      // The banner image is loaded from this plug-in's bundle on each init.
      setDefaultPageImageDescriptor(getDefaultPageImageDescriptor());
      this.selection = selection;
   }

   private ImageDescriptor getDefaultPageImageDescriptor()
   {
         Bundle bundle = Platform.getBundle(AntScriptGenUiPlugin.PLUGIN_ID);
         // The path is relative to the root of the plug-in bundle.
         URL url = bundle.getEntry("icons/ant-wizban.gif");
         return ImageDescriptor.createFromURL(url);
   }

   // ============================================================
   // Constants
   // ============================================================
   
   private static final class Resources extends NLS
   {
      public static String wizardTitle;
      static
      {
         NLS.initializeMessages(ExportAntScriptWizard.class.getName(),Resources.class);
      }
   }
}
