package com.lorvenor.dcc.controller

// Parameter names corresponding to Fragments keys
private const val ARG_PARAM1 = "param1"
/**
 * Keys must stay distinct or one argument overwrites the other in the Bundle.
 */
private const val ARG_PARAM2 = "param2"
