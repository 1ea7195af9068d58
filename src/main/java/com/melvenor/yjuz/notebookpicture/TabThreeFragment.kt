package com.melvenor.yjuz.notebookpicture

import androidx.fragment.app.Fragment

class TabThreeFragment : Fragment()
