/*
 * Carries a fragment together with whether its list shows as a grid.
 */
package helpers

import androidx.fragment.app.Fragment

class ItemHelper(val fragment: Fragment, val isGrid: Boolean)
