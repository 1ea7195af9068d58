package com.app.home.camera

import androidx.fragment.app.Fragment

class MineFragment : Fragment()
