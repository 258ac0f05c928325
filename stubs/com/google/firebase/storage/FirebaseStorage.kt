// Stand-in for Cloud Storage's Android client (the real SDK isn't served here), with only the members the app calls:
// files are kept by the back-end replacement (stubs/com/privelor/aavam/server) and served back over loopback HTTP,
// so a download URL is one Coil loads.
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import com.privelor.aavam.server.BackendClient
import java.util.concurrent.Executor

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()
        @JvmStatic fun getInstance() = instance
    }
}

class StorageReference internal constructor(val path: String) {
    fun child(pathString: String) = StorageReference(listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): UploadTask {
        val tcs = TaskCompletionSource<UploadTask.TaskSnapshot>()
        val upload = UploadTask(tcs.task)
        BackendClient.request("putFile", mapOf("path" to path, "bytes" to bytes, "contentType" to metadata.contentType), ::fail) { it }
            .addOnSuccessListener {
                val done = upload.TaskSnapshot(bytes.size.toLong(), bytes.size.toLong())
                upload.progress.forEach { l -> l.onProgress(done) }
                tcs.setResult(done)
            }
            .addOnFailureListener { tcs.setException(it) }
        return upload
    }

    val downloadUrl: Task<Uri> get() = BackendClient.request("fileUrl", mapOf("path" to path), ::fail) { Uri.parse(it as String) }

    /**
     * Only not-found keeps its own code, and every other refusal becomes ERROR_UNKNOWN. So
     * ERROR_NOT_AUTHORIZED and ERROR_QUOTA_EXCEEDED are never raised here, unlike the real client.
     */
    private fun fail(code: String, message: String) =
        StorageException(if (code == "not-found") StorageException.ERROR_OBJECT_NOT_FOUND else StorageException.ERROR_UNKNOWN, message)
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null
        fun setContentType(contentType: String?) = apply { this.contentType = contentType }
        fun build() = StorageMetadata(contentType)
    }
}

class StorageException internal constructor(val errorCode: Int, message: String) : FirebaseException(message) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
        const val ERROR_QUOTA_EXCEEDED = -13013
        const val ERROR_NOT_AUTHORIZED = -13021
    }
}

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

/** An awaitable upload: a Task that reports progress (once, when the back end has the bytes) before it succeeds. */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {
    inner class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    internal val progress = java.util.concurrent.CopyOnWriteArrayList<OnProgressListener<TaskSnapshot>>()
    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>) = apply { progress += listener }

    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = task.isCanceled
    override fun getResult(): TaskSnapshot = task.result
    override fun <X : Throwable> getResult(type: Class<X>): TaskSnapshot = task.getResult(type)
    override fun getException() = task.exception
    override fun addOnSuccessListener(l: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(l) }
    override fun addOnSuccessListener(a: Activity, l: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(a, l) }
    override fun addOnSuccessListener(e: Executor, l: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(e, l) }
    override fun addOnFailureListener(l: OnFailureListener) = apply { task.addOnFailureListener(l) }
    override fun addOnFailureListener(a: Activity, l: OnFailureListener) = apply { task.addOnFailureListener(a, l) }
    override fun addOnFailureListener(e: Executor, l: OnFailureListener) = apply { task.addOnFailureListener(e, l) }
    override fun addOnCompleteListener(l: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener { l.onComplete(this) } }
    override fun addOnCompleteListener(e: Executor, l: OnCompleteListener<TaskSnapshot>) = apply { task.addOnCompleteListener(e) { l.onComplete(this) } }
}
