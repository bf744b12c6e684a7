package com.bea.workshop.cmdline.scriptgen.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Finds the Ant script generators that apply to a project
 */
public final class AntScriptSvc
{
   private AntScriptSvc()
   {
   }

   /**
    * Returns the generators that fit the project, none when no generator does
    */
   public static IAntScriptGenerator[] getGenerators(IProject project)
   {
      // A Java project exists only for a project with the Java nature.
      if (JavaCore.create(project).exists())
         return new IAntScriptGenerator[] { new JavaAntScriptGenerator() };
      return new IAntScriptGenerator[0];
   }
}
