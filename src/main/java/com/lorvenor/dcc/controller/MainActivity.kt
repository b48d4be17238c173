package com.lorvenor.dcc.controller

/**
 * Matched against the request code passed back with the permission results.
 */
private const val REQUEST_NEARBY_PERMISSIONS = 1001
