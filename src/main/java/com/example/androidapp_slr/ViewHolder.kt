package com.example.androidapp_slr

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * This is like a pararell view to the original song item view being rendered to the screen
 *
 */
class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    /**
     * The views are looked up once per holder, so binding a row doesn't search the layout again.
     */
    var title : TextView = itemView.findViewById(R.id.title); // Encapsulates the text view to the title
    var play_pause : ImageView = itemView.findViewById(R.id.play_pause); // Encapsulates the button as well
}
