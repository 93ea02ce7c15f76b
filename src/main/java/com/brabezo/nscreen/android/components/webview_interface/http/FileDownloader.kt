/*
 * Downloads the remote URL of each given FileDownloadInfo into its file on a background thread,
 * one after another, with the shared OkHttp client. Progress, content length, cancellation and
 * success are written back onto those same info objects. doInBackground publishes the growing list
 * after each chunk, and onPostExecute then passes the whole list to onWorkFinish on the UI thread.
 * Assign onWorkFinish before calling execute.
 */
package com.brabezo.nscreen.android.components.webview_interface.http

import android.os.AsyncTask
import android.util.Log
import com.brabezo.nscreen.android.util.OkHttpUtil
import okhttp3.Request
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileDownloader(

) : AsyncTask<FileDownloadInfo, ArrayList<FileDownloadInfo>, ArrayList<FileDownloadInfo>>() {

    /**
     * Called once from onPostExecute with every input in order. The default ignores it. A
     * cancelled task never reaches it, because AsyncTask calls onCancelled instead.
     */
    var onWorkFinish : ((meta:ArrayList<FileDownloadInfo>) -> Unit) = { result -> }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: FileDownloadInfo): ArrayList<FileDownloadInfo> {
        val httpClient = OkHttpUtil.getClient()
        val receivedMeta = ArrayList<FileDownloadInfo>()
        for(m in params) {
            // The item is added before the cancel check, so the result always holds every input,
            // including skipped ones marked as cancelled.
            receivedMeta.add(m)
            if(isCancelled) {
                m.isCancelled = true
                continue
            }
            val request = Request.Builder()
                    .url(m.remoteUrl)
                    .get()
                    .build()
            val call = httpClient.newCall(request)
            try {
                val response = call.execute()
                // Any other status skips the body and leaves the item's fields unchanged.
                if(response.code() == 200 || response.code() == 201) { // OK, created
                    // debug
                    val headers = response.headers()
                    for(i in 0 until headers.size()) {
                        Log.d(LOG_TAG,"${headers.name(i)}: ${headers.value(i)}")
                    }

                    var inputStream: InputStream? = null
                    var outputStream: FileOutputStream? = null
                    try {
                        inputStream = response.body()!!.byteStream()
                        val data = ByteArray(4096)
                        var count: Int
                        m.downloaded  = 0L
                        // OkHttp reports -1 here when the server gives no length.
                        m.contentLength = response.body()!!.contentLength()
                        if(m.file.exists()) {
                            m.file.delete()
                        }
                        outputStream = FileOutputStream(m.file)
                        // This first publish shows 0 bytes downloaded before anything is read.
                        publishProgress(receivedMeta)
                        while (true) {
                            if(isCancelled) {
                                m.isCancelled = true
                                break
                            }
                            // Reads up to 4096 bytes and returns -1 at end of stream; a 10000-byte
                            // body arrives as 4096, 4096 and 1808.
                            count = inputStream!!.read(data)
                            if(count == -1) {
                                break
                            }
                            outputStream.write(data,0,count)
                            m.downloaded += count
                            publishProgress(receivedMeta)
                        }

                        outputStream.flush()
                        outputStream.close()
                        // A body of zero bytes counts as a failure, and so does a cancel during
                        // the read; in both cases the file is removed.
                        if(!m.isCancelled && m.downloaded > 0 && m.file.exists()) {
                            m.downloadSuccess = true
                        } else {
                            if(m.file.exists()) {
                                m.file.delete()
                            }
                        }

                    } catch(error : IOException) {
                        error.printStackTrace()
                        // A download cut short leaves no partial file behind; finally closes it.
                        m.file.delete()
                    } finally {
                        inputStream?.close()
                        outputStream?.close()
                    }
                }
            } catch(error : Exception) {
                // Request failures land here, and the loop moves on to the next item.
                error.printStackTrace()
            }
        }
        return receivedMeta
    }

    override fun onProgressUpdate(vararg values: ArrayList<FileDownloadInfo>?) {
        // The default does nothing, so progress is seen only through the shared FileDownloadInfo
        // objects.
        super.onProgressUpdate(*values)
    }

    override fun onPostExecute(result: ArrayList<FileDownloadInfo>) {
        super.onPostExecute(result)
        onWorkFinish(result)
    }

    companion object {
        val LOG_TAG = "FileDownloader"
    }
}
