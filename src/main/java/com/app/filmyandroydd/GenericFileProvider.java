package com.app.filmyandroydd;

import androidx.core.content.FileProvider;

/**
 * Generic FileProvider for sharing files with other apps
 */
public class GenericFileProvider extends FileProvider {
}
