/*
 * A wizard page that lets the user pick an open workspace project, one of the script generators
 * offered for it, and a target XML file, then runs the chosen generator. createControl builds the
 * controls, preselects the project behind the first resource found in the selection, and calls
 * update. update refills the generator list and proposes a free build file name each time the
 * project changes. The projects and generators arrays are kept index-aligned with the combo and
 * list entries, so performFinish maps the selected indices straight back to objects.
 */
package com.bea.workshop.cmdline.scriptgen.ui;

import com.bea.workshop.cmdline.scriptgen.core.AntScriptSvc;
import com.bea.workshop.cmdline.scriptgen.core.IAntScriptGenerator;
import com.bea.workshop.common.ui.widgets.FileBrowserTextField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Wizard page to prompt for project, generator, and script file to use
 */
public final class ExportAntScriptPage extends WizardPage
{
   // Creation Data
   private IStructuredSelection selection;
   // UI Controls
   private IProject[] projects;
   private Label projectsLabel;
   private Combo projectsCombo;
   /**
    * Rebuilt by update on every project change; entry i matches list item i only while the array
    * is non-empty, because otherwise the list may hold a single placeholder message instead.
    */
   private IAntScriptGenerator[] generators;
   private Label generatorsLabel;
   private List generatorsList;
   private Label scriptLabel;
   private FileBrowserTextField scriptFile;

   // Constants
   private static final String HELP_CONTEXT_ID = ".ant_script_generaton_wizard_context";
   
   /**
    * Constructor
    */
   public ExportAntScriptPage(IStructuredSelection selection)
   {
      super("ExportAntScriptPage");
      this.selection = selection;
      // The page starts incomplete; update later sets completion depending on whether the chosen
      // project offers any generator.
      setPageComplete(false);
      setTitle(Resources.pageTitle);
      setDescription(Resources.pageDescription);
   }

   public void createControl(Composite parent)
   {
	  IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
	  help.setHelp(parent, AntScriptGenUiPlugin.PLUGIN_ID+HELP_CONTEXT_ID);
	  
      // Create RootPanel
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      initializeDialogUnits(parent);
      // Set Layout
      composite.setLayout(new GridLayout(1, false));
      // Project
      this.projects = getOpenProjects();
      this.projectsLabel = new Label(composite, SWT.NONE);
      this.projectsLabel.setText(Resources.projectLabel);
      this.projectsCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
      this.projectsCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Items are added in the same order as the projects array, so a combo index is also a
      // projects index.
      for (IProject pj : this.projects)
      {
         this.projectsCombo.add(pj.getName());
      }
      // Each change of project refreshes the generator list, the default script file and the page
      // completion state.
      this.projectsCombo.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event)
         {
            update();
         }});
      // Generators
      this.generatorsLabel = new Label(composite, SWT.NONE);
      this.generatorsLabel.setText(Resources.generatorsLabel);
      this.generatorsList = new List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
      this.generatorsList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      // Script
      this.scriptLabel = new Label(composite, SWT.NONE);
      this.scriptLabel.setText(Resources.fileNameLabel);
      this.scriptFile = new FileBrowserTextField(composite, SWT.NONE);
      this.scriptFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      this.scriptFile.setFilterExtensions(new String[] { "*.xml" });
      this.scriptFile.setFilterNames(new String[] { Resources.xmlFilterName });
      // Update from Selection
      IProject selected = getSelectedProject();
      if (selected != null)
      {
         for (int i=0;i<this.projects.length;i++)
         {
            IProject pj = this.projects[i];
            if (pj == selected)
            {
               this.projectsCombo.select(i);
               break;
            }
         }
      }
      // Run once here so the generator list and completion state reflect the initial, possibly
      // empty, project selection before the page is shown.
      update();
      setControl(composite);
   }

   public boolean performFinish()
   {
      try
      {
         // Assumes the page is complete: update only allows finish when a project is selected and
         // at least one generator exists, with the first one preselected.
         IProject proj = this.projects[this.projectsCombo.getSelectionIndex()];
         IAntScriptGenerator gen = this.generators[this.generatorsList.getSelectionIndex()];
         File script = this.scriptFile.getFile();
         gen.generate(proj, script);
         // Refreshes the whole project tree so the workspace picks up the newly written script if
         // it lies inside the project.
         proj.refreshLocal(IResource.DEPTH_INFINITE, null);
      }
      catch (CoreException e)
      {
         ErrorDialog.openError(getWizard().getContainer().getShell(),
               Resources.errorDialogTitle, Resources.errorMessageCoreException, e.getStatus());
      }
      catch (IOException e)
      {
         IStatus status = new Status(IStatus.ERROR,
               AntScriptGenUiPlugin.PLUGIN_ID, 0, e.getMessage()+"", e);
         ErrorDialog.openError(getWizard().getContainer().getShell(),
               Resources.errorDialogTitle,Resources.errorMessageIOException,status);
      }
      // Returns true even after an error has been shown, so the wizard closes in every case.
      return true;
   }

   // ============================================================
   // Page Functions
   // ============================================================

   private void update()
   {
      IProject project = null;
      // -1 means no project is chosen, for example when nothing in the selection matched an open
      // project.
      int index = this.projectsCombo.getSelectionIndex();
      if (index != -1)
      {
         project = this.projects[index];
         this.generators = AntScriptSvc.getGenerators(project);
      }
      else
      {
         this.generators = new IAntScriptGenerator[0];
      }
      this.generatorsList.removeAll();
      for (IAntScriptGenerator gen : this.generators)
         this.generatorsList.add(gen.getName());
      boolean enabled;
      // With no generators the script field is cleared and every control is disabled; the
      // placeholder entry is added only when a project is chosen, so an empty combo leaves an
      // empty list.
      if (this.generators.length == 0)
      {
    	  enabled = false;
         this.scriptFile.setFile(null);
         if (project != null)
            this.generatorsList.add(Resources.noGeneratorsAvailable);
      }
      else
      {
    	  enabled = true;
         this.scriptFile.setFile(computeDefaultScriptFileName(project));
         // Selecting the first generator gives performFinish a valid list index whenever the page
         // is complete.
         this.generatorsList.select(0);
      }
      this.generatorsLabel.setEnabled(enabled);
      this.generatorsList.setEnabled(enabled);
      this.scriptLabel.setEnabled(enabled);
      this.scriptFile.setEnabled(enabled);
      this.setPageComplete(enabled);
   }

   private IProject getSelectedProject()
   {
      // Returns the project of the first element that is a resource or adapts to one; later
      // elements are ignored, and null means no element qualified.
      Iterator itr = this.selection.iterator();
      while (itr.hasNext())
      {
         Object obj = itr.next();
         if (obj instanceof IResource)
            return ((IResource)obj).getProject();
         else if (obj instanceof IAdaptable)
         {
            IResource resource = ((IAdaptable)obj).getAdapter(IResource.class);
            if (resource != null)
               return resource.getProject();
         }
      }
      return null;
   }

   private File computeDefaultScriptFileName(IProject project)
   {
      File pjdir = project.getLocation().toFile();
      File candidate = new File(pjdir, "build.xml");
      int i = 0;
      // Example: if build.xml and build1.xml exist, the loop tries build1.xml, then build2.xml,
      // and returns build2.xml.
      while (candidate.exists())
      {
         candidate = new File(pjdir, "build" + (++i) + ".xml");
      }
      return candidate;
   }

   /**
    * Returns the set of open projects in open workspace
    */
   private static final IProject[] getOpenProjects()
   {
      // Cache Projects
      IProject[] all = ResourcesPlugin.getWorkspace().getRoot().getProjects();
      // Scan
      boolean closedProjectsExist = false;
      // Fast path: when every project is accessible, the workspace array is returned as is, with
      // no filtered copy.
      for (IProject pj : all)
      {
         if (!pj.isAccessible())
         {
            closedProjectsExist = true;
            break;
         }
      }
      if (closedProjectsExist)
      {
         // Keeps only accessible projects, preserving workspace order so the combo lists them the
         // same way.
         ArrayList<IProject> open = new ArrayList<IProject>();
         for (IProject pj : all)
            if (pj.isAccessible())
               open.add(pj);
         return open.toArray(new IProject[open.size()]);
      }
      else
      {
         return all;
      }
   }

   // ============================================================
   // Constants
   // ============================================================
   
   private static final class Resources extends NLS
   {
      public static String pageTitle;
      public static String pageDescription;
      public static String projectLabel;
      public static String generatorsLabel;
      public static String fileNameLabel;
      public static String xmlFilterName;
      public static String errorDialogTitle;
      public static String errorMessageCoreException;
      public static String errorMessageIOException;
      public static String noGeneratorsAvailable;
      static
      {
         // Fills each public static field from the message bundle named after the page class,
         // using the key that matches the field name.
         NLS.initializeMessages(ExportAntScriptPage.class.getName(),Resources.class);
      }
   }
}
