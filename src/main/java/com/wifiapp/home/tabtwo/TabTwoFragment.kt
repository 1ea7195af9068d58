/*
 * A tab fragment given no layout, so it creates no view.
 */
package com.wifiapp.home.tabtwo

import androidx.fragment.app.Fragment

class TabTwoFragment : Fragment()
