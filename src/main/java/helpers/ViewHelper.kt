/*
 * Declares an empty class with no members and no state.
 */
package helpers

class ViewHelper
