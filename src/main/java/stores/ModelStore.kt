/*
 * Declares an empty class with no members or behaviour.
 */
package stores

class ModelStore
