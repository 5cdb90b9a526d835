package com.syviro.db.repository

import com.syviro.model.KeyEntry
import com.syviro.model.PlayableChannel
import com.syviro.model.ProviderEntry
import java.sql.Connection
import java.sql.DriverManager

object DbRepository {
    private val url = System.getenv("DB_URL") ?: "jdbc:sqlite:channels.db"

    init {
        connect().use { it.createStatement().executeUpdate(javaClass.getResource("/schema.sql")!!.readText()) }
    }

    private fun connect(): Connection = DriverManager.getConnection(url)

    fun getPlayableChannel(id: Int): PlayableChannel = connect().use { connection ->
        val keyRows = connection.prepareStatement("SELECT key FROM keys WHERE channel = ?").apply { setInt(1, id) }.executeQuery()
        val keys = generateSequence { if (keyRows.next()) KeyEntry(keyRows.getString(1)) else null }.toList()
        val rows = connection.prepareStatement(
            "SELECT c.name, c.url, c.lang, c.v_index, p.id, p.name, p.format " +
                "FROM channels c JOIN providers p ON p.id = c.provider WHERE c.id = ?"
        ).apply { setInt(1, id) }.executeQuery()
        if (!rows.next()) throw NoSuchElementException("No channel $id in the database")
        PlayableChannel(
            id = id,
            name = rows.getString(1),
            url = rows.getString(2),
            lang = rows.getString(3),
            vIndex = rows.getInt(4).takeUnless { rows.wasNull() },
            provider = ProviderEntry(rows.getInt(5), rows.getString(6), rows.getString(7)),
            keys = keys
        )
    }
}
