package com.bea.workshop.cmdline.scriptgen.ui;

/**
 * Ant Scripting Plug-in Class
 *
 */
public final class AntScriptGenUiPlugin
{
   /**
    * The ID of the plug-in.
    */
   public static final String PLUGIN_ID = "com.bea.workshop.cmdline.scriptgen.ui";
}
