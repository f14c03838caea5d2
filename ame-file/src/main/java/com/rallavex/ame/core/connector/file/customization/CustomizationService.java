/*
 * Contract for deriving a script's base info from a directory and a file.
 */
package com.rallavex.ame.core.connector.file.customization;

import com.rallavex.ame.core.connector.file.monitor.ScriptBaseInfo;

import java.io.File;

public interface CustomizationService {

    ScriptBaseInfo getScriptBaseInfo(String directory, File file);
}
