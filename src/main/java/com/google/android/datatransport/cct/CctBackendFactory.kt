/*
 * An open class with no members, so subclasses can extend it.
 */
package com.google.android.datatransport.cct

open class CctBackendFactory
