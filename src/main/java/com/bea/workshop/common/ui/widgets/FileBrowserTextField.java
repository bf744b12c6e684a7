/*
 * A text field for a file path that fills the first of two columns, with a Browse push button
 * beside it. The text holds the path: browse writes the path chosen in a file dialog into it, and
 * getFile reads whatever the text holds. The filter setters only store arrays that browse hands to
 * the dialog when it opens. setEnabled passes the state on to both children.
 */
package com.bea.workshop.common.ui.widgets;

import java.io.File;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * A text field for a file path, with a button that picks the file in a file dialog
 */
public final class FileBrowserTextField extends Composite
{
   private Text text;
   private Button browseButton;
   private String[] filterExtensions;
   private String[] filterNames;

   public FileBrowserTextField(Composite parent, int style)
   {
      super(parent, style);
      // Zero margins keep the text and button flush with the composite's edges.
      GridLayout layout = new GridLayout(2, false);
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      setLayout(layout);
      this.text = new Text(this, SWT.BORDER | SWT.SINGLE);
      // FILL_HORIZONTAL gives the text all the extra width, while the button keeps its preferred
      // size.
      this.text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      this.browseButton = new Button(this, SWT.PUSH);
      this.browseButton.setText(Resources.browseButton);
      this.browseButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event)
         {
            browse();
         }});
   }

   public void setFilterExtensions(String[] extensions)
   {
      // Stored until the next browse; changing it does not affect a dialog that is already open.
      this.filterExtensions = extensions;
   }

   public void setFilterNames(String[] names)
   {
      this.filterNames = names;
   }

   public File getFile()
   {
      // An empty field yields a File whose path is "", never null.
      return new File(this.text.getText());
   }

   /**
    * Shows the file's path, or empties the field for null
    */
   public void setFile(File file)
   {
      this.text.setText(file == null ? "" : file.getPath());
   }

   public void setEnabled(boolean enabled)
   {
      // Disabling a composite does not change its children's own enabled flags, so they are set
      // explicitly and their isEnabled reports the new state.
      super.setEnabled(enabled);
      this.text.setEnabled(enabled);
      this.browseButton.setEnabled(enabled);
   }

   private void browse()
   {
      // SWT.SAVE lets the user name a file that does not exist yet.
      FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
      dialog.setFilterExtensions(this.filterExtensions);
      dialog.setFilterNames(this.filterNames);
      // open returns null on cancel, and the field then keeps its previous text.
      String path = dialog.open();
      if (path != null)
         this.text.setText(path);
   }

   private static final class Resources extends NLS
   {
      public static String browseButton;
      static
      {
         NLS.initializeMessages(FileBrowserTextField.class.getName(), Resources.class);
      }
   }
}
