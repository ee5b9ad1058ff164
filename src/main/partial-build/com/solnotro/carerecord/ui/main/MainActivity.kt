/*
 * Temporary: stands in for ui/main/MainActivity (src/main/java) while that part of the build is
 * not yet compiled, so that the reminder notification can name it. Removed when the whole of
 * src/main/java builds.
 */
package com.solnotro.carerecord.ui.main

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
