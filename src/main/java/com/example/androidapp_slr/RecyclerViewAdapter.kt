/*
 * Shows songs in a RecyclerView, one song_row per song with its title. updateSongList swaps in a
 * whole new list and redraws every row; the application argument is not kept.
 */
package com.example.androidapp_slr

import android.app.Application
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row a song, showing its title.
 */
class RecyclerViewAdapter(private var list: List<Song>, application: Application) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.song_row, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = list[position].title
    }

    override fun getItemCount(): Int = list.size

    fun updateSongList(list: List<Song>) {
        this.list = list
        // The new list is not compared with the old one, so every row is rebound.
        notifyDataSetChanged()
    }
}
