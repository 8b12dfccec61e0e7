/*
 * Another unchanged FileProvider subclass, registered separately under its own class name.
 */
package de.valvodex.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
