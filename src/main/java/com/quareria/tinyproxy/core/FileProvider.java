/*
 * Subclasses the support-library FileProvider without adding any behavior.
 */
package com.quareria.tinyproxy.core;

public class FileProvider extends android.support.v4.content.FileProvider {
}
