/*
 * Drives the export wizard end to end inside the workbench, creating it from the export wizard
 * registry with a given selection and opening it without blocking. createProjects builds three
 * projects. J has the Java nature, uses the project root as its source folder, outputs to bin and
 * has one library. Plain is open without any nature, and Closed is never opened. Tests inspect the
 * page through its direct child controls and press Finish through the Dialog subclass. The file
 * dialog and the error dialog block, so those tests act on them from display timers. close
 * disposes any dialog a test left open.
 */
package com.bea.workshop.cmdline.scriptgen.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.workshop.cmdline.scriptgen.core.AntScriptSvc;
import com.bea.workshop.common.ui.widgets.FileBrowserTextField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.help.HelpSystem;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.*;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs each job inside the workbench, on the wizard as File > Export... opens it
 */
public class ExportAntScriptWizardTest
{
   /**
    * The help context id the page is expected to register on its parent control.
    */
   private static final String HELP_ID = AntScriptGenUiPlugin.PLUGIN_ID + ".ant_script_generaton_wizard_context";
   private static IProject javaProject;
   private Dialog dialog;
   private ExportAntScriptPage page;

   /**
    * finishPressed is protected; finish exposes it so a test can finish without clicking.
    */
   private static final class Dialog extends WizardDialog
   {
      Dialog(Shell shell, IWizard wizard)
      {
         super(shell, wizard);
      }

      void finish()
      {
         finishPressed();
      }
   }

   @BeforeAll
   static void createProjects() throws Exception
   {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // Only the script may compile the project, not the workspace's Java builder.
      IWorkspaceDescription settings = workspace.getDescription();
      // Turning auto-building off keeps bin/p/A.class from appearing unless the generated script
      // compiles it.
      settings.setAutoBuilding(false);
      workspace.setDescription(settings);
      javaProject = create("J");
      IProjectDescription description = javaProject.getDescription();
      // The Java nature makes JavaCore.create(...).exists() true, so AntScriptSvc offers the Java
      // generator for J.
      description.setNatureIds(new String[] { JavaCore.NATURE_ID });
      javaProject.setDescription(description, null);
      javaProject.getFolder("p").create(true, true, null);
      // A.java uses IPath, so it compiles only when the library entry is on the classpath.
      javaProject.getFile("p/A.java").create(new ByteArrayInputStream(
            "package p; class A { org.eclipse.core.runtime.IPath path; }".getBytes()), true, null);
      // The jar or folder of the bundle that provides IPath serves as the library.
      File library = FileLocator.getBundleFile(FrameworkUtil.getBundle(IPath.class));
      // A source entry at the project root makes location write "." as srcdir, and the output
      // folder becomes "bin".
      JavaCore.create(javaProject).setRawClasspath(new IClasspathEntry[] {
            JavaCore.newSourceEntry(javaProject.getFullPath()),
            JavaCore.newLibraryEntry(IPath.fromOSString(library.getPath()), null, null) },
            javaProject.getFullPath().append("bin"), null);
      create("Plain");
      // Closed is created but left closed, so the project list must leave it out.
      workspace.getRoot().getProject("Closed").create(null);
   }

   private static IProject create(String name) throws Exception
   {
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
      project.create(null);
      project.open(null);
      return project;
   }

   private void open(Object... selection) throws Exception
   {
      IWorkbench workbench = PlatformUI.getWorkbench();
      IWorkbenchWizard wizard = workbench.getExportWizardRegistry()
            .findWizard("com.bea.workshop.cmdline.scriptgen.ui.ExportAntScriptWizard").createWizard();
      wizard.init(workbench, new StructuredSelection(selection));
      this.dialog = new Dialog(workbench.getWorkbenchWindows()[0].getShell(), wizard);
      // Without blocking, open returns at once and the test goes on on the same UI thread.
      this.dialog.setBlockOnOpen(false);
      this.dialog.open();
      this.page = (ExportAntScriptPage)wizard.getPages()[0];
   }

   private <T> T control(Class<T> type)
   {
      // Only direct children are searched, and the first control of the type wins; null means none
      // was found.
      for (Control child : ((Composite)this.page.getControl()).getChildren())
         if (type.isInstance(child))
            return type.cast(child);
      return null;
   }

   /**
    * Concatenates the Label texts of the whole tree in child order, with no separators.
    */
   private static String labels(Composite composite)
   {
      String text = "";
      for (Control child : composite.getChildren())
         text += child instanceof Label ? ((Label)child).getText() : child instanceof Composite ? labels((Composite)child) : "";
      return text;
   }

   @AfterEach
   void close()
   {
      // The shell is null once the dialog has closed, after Finish or the test's own close.
      if (this.dialog.getShell() != null)
         this.dialog.close();
   }

   @Test
   void opensWithTitleBannerPageTextAndHelp() throws Exception
   {
      open(javaProject);
      assertEquals("Export Ant Build Script", this.dialog.getShell().getText());
      assertEquals("Ant Build Script", this.page.getTitle());
      assertEquals(75, this.page.getImage().getBounds().width);
      assertEquals(HELP_ID, this.page.getControl().getParent().getData("org.eclipse.ui.help"));
      // The page description must match the text of the registered help context.
      assertEquals(this.page.getDescription(), HelpSystem.getContext(HELP_ID).getText());
   }

   @Test
   void listsOpenProjectsAndPreselectsTheSelectedResourcesProject() throws Exception
   {
      // Selecting a file inside J preselects its project.
      open(javaProject.getFile("p/A.java"));
      Combo projects = control(Combo.class);
      assertEquals("J", projects.getText());
      assertTrue(Arrays.asList(projects.getItems()).contains("Plain"));
      assertFalse(Arrays.asList(projects.getItems()).contains("Closed"));
      assertTrue(this.page.isPageComplete());
      this.dialog.close();
      // With an empty selection no project is chosen, so the page cannot finish.
      open();
      assertEquals(-1, control(Combo.class).getSelectionIndex());
      assertFalse(this.page.isPageComplete());
   }

   @Test
   void listsTheProjectsGeneratorsOrSaysThereAreNone() throws Exception
   {
      open(javaProject);
      List generators = control(List.class);
      assertArrayEquals(new String[] { AntScriptSvc.getGenerators(javaProject)[0].getName() }, generators.getItems());
      assertEquals(0, generators.getSelectionIndex());
      Combo projects = control(Combo.class);
      projects.select(projects.indexOf("Plain"));
      // select does not fire Selection, so the event is sent by hand for the page to react to the
      // change of project.
      projects.notifyListeners(SWT.Selection, new Event());
      // Plain has no generator, yet the list shows one item, and the list and file field are
      // disabled with the path cleared.
      assertEquals(1, generators.getItemCount());
      assertFalse(generators.isEnabled());
      assertFalse(control(FileBrowserTextField.class).isEnabled());
      assertEquals("", control(FileBrowserTextField.class).getFile().getPath());
      assertFalse(this.page.isPageComplete());
   }

   @Test
   void proposesTheFirstFreeScriptNameAndTakesTheBrowsedOne() throws Exception
   {
      // An existing build.xml makes the page propose build1.xml instead; it is deleted again so
      // later tests see no script.
      javaProject.getFile("build.xml").create(new ByteArrayInputStream(new byte[0]), true, null);
      open(javaProject);
      FileBrowserTextField field = control(FileBrowserTextField.class);
      assertEquals(new File(javaProject.getLocation().toFile(), "build1.xml"), field.getFile());
      javaProject.getFile("build.xml").delete(true, null);
      // Types a name into the file dialog; the dialog adds the filter's extension.
      Display display = field.getDisplay();
      // The timer fires while the dialog's open is blocking; display.post queues native key
      // events, with keyCode SWT.CR only for the Enter that confirms.
      display.timerExec(2000, () -> {
         for (char c : "chosen\r".toCharArray())
            for (int type : new int[] { SWT.KeyDown, SWT.KeyUp })
            {
               Event key = new Event();
               key.type = type;
               key.character = c;
               key.keyCode = c == '\r' ? SWT.CR : 0;
               display.post(key);
            }
      });
      // The button is the field's second child, and its Selection runs browse, which returns once
      // the dialog closes.
      field.getChildren()[1].notifyListeners(SWT.Selection, new Event());
      assertEquals("chosen.xml", field.getFile().getName());
   }

   @Test
   void finishWritesAScriptThatAntRunsToCompileTheProject() throws Exception
   {
      open(javaProject);
      // With no change to the page, Finish writes build.xml into J's folder and closes the wizard.
      this.dialog.finish();
      assertNull(this.dialog.getShell());
      IFile script = javaProject.getFile("build.xml");
      assertTrue(script.exists());
      // Runs the ant found on the PATH against the script; exit code 0 means the build succeeded.
      assertEquals(0, new ProcessBuilder("ant", "-f", script.getLocation().toOSString()).inheritIO().start().waitFor());
      // A.class under bin shows that srcdir "." was compiled into bin against the IPath library.
      assertTrue(javaProject.getLocation().append("bin/p/A.class").toFile().exists());
      // Deleting the script lets later tests propose build.xml again.
      script.delete(true, null);
   }

   @Test
   void finishShowsTheErrorDialogWhenTheScriptCannotBeWritten() throws Exception
   {
      open(javaProject);
      // The missing folder makes opening the script file fail inside Finish.
      control(FileBrowserTextField.class).setFile(new File("/no/such/folder/build.xml"));
      String[] shown = { "" };
      // In automated mode ErrorDialog does not open, so it is switched off for the dialog to
      // appear.
      ErrorDialog.AUTOMATED_MODE = false;
      Display display = this.dialog.getShell().getDisplay();
      display.timerExec(500, () -> {
         // A JFace window stores itself as its shell's data, which is how the ErrorDialog's shell
         // is recognized.
         for (Shell shell : display.getShells())
            if (shell.getData() instanceof ErrorDialog)
            {
               shown[0] = shell.getText() + ": " + labels(shell);
               shell.close();
            }
      });
      this.dialog.finish();
      // The wizard closes even though the script could not be written.
      assertNull(this.dialog.getShell());
      assertTrue(shown[0].startsWith("Ant Script Generation: "), shown[0]);
      assertTrue(shown[0].contains("/no/such/folder/build.xml (No such file or directory)"), shown[0]);
   }
}
