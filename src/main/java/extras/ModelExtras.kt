/*
 * Declares an empty class with no members or behaviour.
 */
package extras

class ModelExtras
