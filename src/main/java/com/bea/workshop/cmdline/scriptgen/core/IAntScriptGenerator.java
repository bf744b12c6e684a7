package com.bea.workshop.cmdline.scriptgen.core;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Writes an Ant build script for a project
 */
public interface IAntScriptGenerator
{
   /**
    * The name shown to the user
    */
   String getName();

   /**
    * Writes the build script for the project into the file
    */
   void generate(IProject project, File script) throws CoreException, IOException;
}
