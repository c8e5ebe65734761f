package com.app.gdca.fragments

import java.io.FileInputStream

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

// Reads the next chunk into buffer and returns the number of bytes read
internal class ReadChunk(private val length: Ref.IntRef, private val inputStream: FileInputStream, private val buffer: ByteArray) :
    Function0<Int> {
    override fun invoke(): Int {
        // The count also goes into the shared IntRef so the caller can see it. InputStream.read
        // gives -1 at end of stream.
        this.length.element = this.inputStream.read(this.buffer)
        return this.length.element
    }
}
