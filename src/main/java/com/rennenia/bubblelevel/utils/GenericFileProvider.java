/*
 * Subclasses the AndroidX FileProvider without adding or overriding anything.
 */
package com.rennenia.bubblelevel.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
