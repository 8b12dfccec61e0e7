/*
 * Subclasses FileProvider unchanged, giving it a separate class name to register as a provider.
 */
package de.valvodex.provider;

import androidx.core.content.FileProvider;

public class FileCacheProvider extends FileProvider {
}
