/*
 * Pairs a document file with its count of pages.
 */
package com.syrera.habar.database.repositories

import java.io.File

data class DocumentInfo(
        val countOfPages: Int,
        val file: File)
