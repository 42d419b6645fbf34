/*
 * Declares two empty classes, LayoutConfig and LayoutCallback, without members.
 */
package layout

class LayoutConfig

class LayoutCallback
