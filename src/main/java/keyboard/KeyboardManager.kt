/*
 * Holds an array of key responders passed in at construction.
 */
package keyboard

import keyresponders.KeyResponder

class KeyboardManager(val responders: Array<KeyResponder>)
