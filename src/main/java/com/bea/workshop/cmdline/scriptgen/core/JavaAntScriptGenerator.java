/*
 * Turns a Java project's resolved classpath into an Ant build file. generate walks the entries
 * once, building a path-element list and, for each source folder, a mkdir plus javac pair. It then
 * writes both into a fixed skeleton whose only target, build, is the default. location maps each
 * path to a form relative to the project folder, or to an absolute one, and escape replaces
 * ampersand, quote and less-than inside the double-quoted attributes.
 */
package com.bea.workshop.cmdline.scriptgen.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.NLS;

/**
 * Generates a script that compiles a Java project from its JDT classpath: each source folder into
 * its output folder, against the project's libraries and output folders
 */
public final class JavaAntScriptGenerator implements IAntScriptGenerator
{
   public String getName()
   {
      // name is filled from the message bundle named after this class when Resources is first
      // loaded.
      return Resources.name;
   }

   public void generate(IProject project, File script) throws CoreException, IOException
   {
      IJavaProject javaProject = JavaCore.create(project);
      // With true, entries that cannot be resolved are left out rather than raising an error.
      IClasspathEntry[] entries = javaProject.getResolvedClasspath(true);
      StringBuilder path = new StringBuilder();
      StringBuilder compile = new StringBuilder();
      for (IClasspathEntry entry : entries)
      {
         // Entries that are neither libraries nor source folders, such as project entries, add
         // nothing to the script.
         if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY)
            path.append("    <pathelement location=\"").append(location(project, entry.getPath())).append("\"/>\n");
         else if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE)
         {
            IPath output = entry.getOutputLocation();
            // A source folder without its own output compiles into the project's default output.
            // For a source entry /J with default /J/bin, out is "bin".
            String out = location(project, output != null ? output : javaProject.getOutputLocation());
            // Each source output also goes on the classpath, so every javac call can see the other
            // folders' classes.
            path.append("    <pathelement location=\"").append(out).append("\"/>\n");
            compile.append("    <mkdir dir=\"").append(out).append("\"/>\n    <javac srcdir=\"")
                  .append(location(project, entry.getPath())).append("\" destdir=\"").append(out)
                  .append("\" classpathref=\"classpath\" includeantruntime=\"false\"/>\n");
         }
      }
      // The file is created or truncated, and an IOException is thrown when it cannot be opened;
      // try-with-resources closes it even if writing fails.
      try (PrintWriter writer = new PrintWriter(script, StandardCharsets.UTF_8))
      {
         // basedir is the project's folder on disk, which is what the relative paths from location
         // resolve against.
         writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project name=\"" + escape(project.getName())
               + "\" default=\"build\" basedir=\"" + escape(project.getLocation().toOSString()) + "\">\n"
               + "  <path id=\"classpath\">\n" + path + "  </path>\n  <target name=\"build\">\n" + compile
               + "  </target>\n</project>\n");
      }
   }

   /**
    * A workspace path inside the project relative to the project's folder, others as a location
    * in the file system
    */
   private static String location(IProject project, IPath path)
   {
      // For project J, /J/bin gives "bin" and /J gives ".", while a jar outside J takes the other
      // branch.
      if (project.getFullPath().isPrefixOf(path))
      {
         // The project itself, a usual source folder, is "." since Ant takes no empty folder.
         String relative = path.makeRelativeTo(project.getFullPath()).toString();
         return relative.isEmpty() ? "." : escape(relative);
      }
      // Paths in other workspace projects resolve to their disk location; paths outside the
      // workspace, such as external jars, are used as given.
      IResource member = project.getWorkspace().getRoot().findMember(path);
      return escape(member != null ? member.getLocation().toOSString() : path.toOSString());
   }

   private static String escape(String text)
   {
      // The ampersand goes first so the entities added by the later replacements are not escaped
      // again.
      return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }

   /**
    * NLS fills each public static String field from the key of the same name in the bundle.
    */
   private static final class Resources extends NLS
   {
      public static String name;
      static
      {
         NLS.initializeMessages(JavaAntScriptGenerator.class.getName(), Resources.class);
      }
   }
}
