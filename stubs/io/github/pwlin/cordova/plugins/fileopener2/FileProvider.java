// Stand-in for the file-opener Cordova plug-in's provider, which installs only through the
// Cordova CLI with Gradle. It hands all the work on to androidx.core's real FileProvider.
package io.github.pwlin.cordova.plugins.fileopener2;

public class FileProvider extends androidx.core.content.FileProvider {
}
