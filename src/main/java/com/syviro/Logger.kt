package com.syviro

import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun getLogger(name: String): Logger = LoggerFactory.getLogger(name)

fun Logger.showInfo(message: String, tag: String?) = info(tagged(message, tag))

fun Logger.showError(message: String, tag: String? = null) = error(tagged(message, tag))

private fun tagged(message: String, tag: String?) = if (tag == null) message else "[$tag] $message"
