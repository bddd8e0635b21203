package T5

import androidx.fragment.app.Fragment

class ItemHelper(val fragment: Fragment, val isGrid: Boolean)
