/*
 * Declares a callback that receives a clicked view and its integer index.
 */
package com.example.androidapp_slr

import android.view.View

interface onItemClickListener{
    fun onClick(view: View, index: Int)
}
