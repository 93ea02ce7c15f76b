/*
 * Bridges JavaScript commands from a web view to Android device features: permission checks and
 * requests, keep-screen-on, keyboard, lifecycle and back-key listeners, moving the task to the
 * back, exiting or restarting the app, network state and a version value. The manager hands each
 * call to execute, which dispatches on the command string to a handler, and replies go back
 * through manager.callJavascriptNormalCallback with the caller's callback id. Listener commands
 * store a callback id that later pause, resume, keyboard or back-key events reuse, passing false
 * as a fourth argument, while one-shot replies omit it. deinitPlugin clears all three stored ids
 * and detaches the keyboard listener from MainActivity.
 */
package com.brabezo.nscreen.android.components.webview_interface.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.util.Log

import com.brabezo.nscreen.android.MainActivity
import com.brabezo.nscreen.android.MainActivity.KeyboardEventListener
import com.brabezo.nscreen.android.components.PermissionDelegate
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.util.AppUtil

class DevicePlugin(context: Context, manager: JSInterfaceManager) : JSPlugin(context, manager) {

  companion object {
    /**
     * The plugin's id returns this same string.
     */
    val LOG_TAG: String = "DevicePlugin"

    /**
     * Group names accepted in the "permissions" list from JavaScript, each expanded by
     * convertPermissions.
     */
    val PERMISSION_RECORD_VIDEO = "RecordVideo"
    val PERMISSION_RECORD_AUDIO = "RecordAudio"
    val PERMISSION_STORAGE = "Storage"

  }

  override val id: String
    get() {
      return LOG_TAG
    }

  var keyboardStateListenerCallbackId: String? = null
  @Synchronized
  get
  @Synchronized
  set

  var lifeCycleListenerCallbackId: String? = null
  @Synchronized
  get
  @Synchronized
  set

  /**
   * Not synchronized: it is set and cleared by addKeyboardEventListener and
   * removeKeyboardEventListener, which the keyboard commands run inside webView.post, and by
   * deinitPlugin directly.
   */
  var keyboardEventListener: KeyboardEventListener? = null

  var backKeyListenerCallbackId: String? = null
  @Synchronized
  get
  @Synchronized
  set

  /**
   * Matches the group name exactly and case-sensitively. For example, "RecordAudio" gives
   * RECORD_AUDIO and MODIFY_AUDIO_SETTINGS. Any other name gives an empty list, which adds nothing
   * to a check or a request.
   */
  fun convertPermissions(from: String): ArrayList<String> {
    if (from == DevicePlugin.PERMISSION_RECORD_VIDEO) {
      return arrayListOf(
        Manifest.permission.CAMERA,
        Manifest.permission.MODIFY_AUDIO_SETTINGS
      );
    } else if (from == DevicePlugin.PERMISSION_RECORD_AUDIO) {
      return arrayListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
    } else if (from == DevicePlugin.PERMISSION_STORAGE) {
      return arrayListOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    } else {
      return arrayListOf()
    }
  }



  /**
   * With the ids cleared, later lifecycle, keyboard or back-key events find null and send nothing.
   * MainActivity then recomputes keep-screen-on now that this plugin is gone.
   */
  override fun deinitPlugin() {
    super.deinitPlugin()
    keyboardStateListenerCallbackId = null
    removeKeyboardEventListener()
    lifeCycleListenerCallbackId = null
    if (context is MainActivity) {
      val activity = context as MainActivity
      activity.refreshKeepScreenOnState()
    }
    backKeyListenerCallbackId = null
  }

  override fun initPlugin() {
    super.initPlugin()
  }

  /**
   * Only a registered lifecycle listener is told, with {state: "pause"}.
   */
  override fun onPause() {
    super.onPause()
    lifeCycleListenerCallbackId?.let {
      manager.callJavascriptNormalCallback(it, mapOf("state" to "pause"), true, false)
    }
  }

  override fun onResume() {
    super.onResume()
    lifeCycleListenerCallbackId?.let {
      manager.callJavascriptNormalCallback(it, mapOf("state" to "resume"), true, false)
    }
  }

  /**
   * A command not matched here is ignored and gets no callback.
   */
  override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
    if (command == "requestPermissions") {
      requestPermissions(callbackId, params)
    } else if (command == "getPermissions") {
      getPermissions(callbackId, params)
    } else if (command == "setKeepScreenOn") {
      setKeepScreenOn(callbackId, params)
    } else if (command == "setKeyboardStateListener") {
      setKeyboardStateListener(callbackId, params)
    } else if (command == "removeKeyboardStateListener") {
      removeKeyboardStateListener(callbackId, params)
    } else if (command == "setLifeCycleListener") {
      setLifeCycleListener(callbackId, params)
    } else if (command == "removeLifeCycleListener") {
      removeLifeCycleListener(callbackId, params)
    } else if (command == "gotoHome") {
      gotoHome(callbackId, params)
    } else if (command == "exitApp") {
      exitApp(callbackId, params)
    } else if (command == "restartApp") {
      restartApp(callbackId, params)
    } else if (command == "getNetworkState") {
      getNetworkState(callbackId, params)
    } else if (command == "setBackKeyHandler") {
      setBackKeyHandler(callbackId, params)
    } else if (command == "removeBackKeyHandler") {
      removeBackKeyHandler(callbackId, params)
    } else if (command == "getAppCode") {
      getAppCode(callbackId, params)
    }

  }

  /**
   * The check and the reply run later on the UI thread through webView.post. The result looks like
   * {available: true}.
   */
  private fun getNetworkState(callbackId: String, params: Map<String, Any>) {
    manager.webView.post {
      manager.callJavascriptNormalCallback(
        callbackId, mapOf(
          "available" to AppUtil.isNetworkAvailable(context)
        ), true
      )
    }
  }

  /**
   * A new registration replaces any earlier keyboard callback id. The activity listener is
   * attached on the UI thread.
   */
  private fun setKeyboardStateListener(callbackId: String, params: Map<String, Any>) {
    keyboardStateListenerCallbackId = callbackId
    manager.webView.post {
      addKeyboardEventListener()
    }
  }

  /**
   * The id is cleared at once, so later notifyKeyboardState calls send nothing. The reply does not
   * wait for the posted detach.
   */
  private fun removeKeyboardStateListener(callbackId: String, params: Map<String, Any>) {
    keyboardStateListenerCallbackId = null
    manager.webView.post {
      removeKeyboardEventListener()
    }
    manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
  }

  /**
   * True while a back-key handler set by setBackKeyHandler is stored.
   */
  fun hasBackKeyHandler(): Boolean {
    return backKeyListenerCallbackId != null
  }

  /**
   * The id is read once before posting, so the posted block uses the id stored at call time even
   * if it is removed meanwhile. Nothing is sent unless the context is a MainActivity that is
   * neither destroyed nor finishing.
   */
  fun notifyHandleBackKey() {
    val callbackId = backKeyListenerCallbackId
    if (callbackId != null) {
      manager.webView.post {
        if (context is MainActivity) {
          val activity = context as Activity
          if (!activity.isDestroyed && !activity.isFinishing) {
            manager.callJavascriptNormalCallback(callbackId, mapOf(), true, false)
          }
        }
      }
    }
  }

  /**
   * No reply is sent at registration; the stored id is answered on each notifyHandleBackKey
   * instead.
   */
  private fun setBackKeyHandler(callbackId: String, params: Map<String, Any>) {
    backKeyListenerCallbackId = callbackId
  }

  private fun removeBackKeyHandler(callbackId: String, params: Map<String, Any>) {
    backKeyListenerCallbackId = null
    manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
  }

  /**
   * Removing first keeps at most one listener of this plugin registered with the activity, even
   * after repeated setKeyboardStateListener calls.
   */
  private fun addKeyboardEventListener() {
    removeKeyboardEventListener()
    keyboardEventListener = object : KeyboardEventListener {
      // The opened argument is unused. notifyKeyboardState reads activity.keyboardOpened instead,
      // two posted UI-thread turns later.
      override fun onKeyboardStateChanged(opened: Boolean) {
        manager.webView.post {
          notifyKeyboardState()
        }
      }
    }
    if (context is MainActivity) {
      val activity = context as MainActivity
      if (!activity.isDestroyed && !activity.isFinishing) {
        activity.addKeyboardEventListener(keyboardEventListener!!)
      }
    }
  }

  /**
   * The field is nulled even when the activity is finishing and the listener is not detached from
   * it.
   */
  private fun removeKeyboardEventListener() {
    keyboardEventListener?.let {
      if (context is MainActivity) {
        val activity = context as MainActivity
        if (!activity.isDestroyed && !activity.isFinishing) {
          activity.removeKeyboardEventListener(it)
        }
      }
    }
    keyboardEventListener = null
  }

  /**
   * The id is captured before posting, and the keyboard state is read only when the posted block
   * runs.
   */
  private fun notifyKeyboardState() {
    val callbackId = keyboardStateListenerCallbackId
    if (callbackId != null) {
      manager.webView.post {

        if (context is MainActivity) {
          val activity = context as MainActivity
          if (!activity.isDestroyed && !activity.isFinishing) {
            manager.callJavascriptNormalCallback(callbackId, mapOf("opened" to activity.keyboardOpened), true, false)
          }
        }

      }
    }
  }

  /**
   * A new registration replaces any earlier one. No reply is sent now, only {state: "pause"} or
   * {state: "resume"} on later lifecycle events.
   */
  private fun setLifeCycleListener(callbackId: String, params: Map<String, Any>) {
    lifeCycleListenerCallbackId = callbackId
  }

  private fun removeLifeCycleListener(callbackId: String, params: Map<String, Any>) {
    lifeCycleListenerCallbackId = null
    manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
  }

  /**
   * The request is kept on this page's window and the flag recomputed over all windows inside
   * webView.post, on the UI thread. The reply is sent only after the flag is set.
   */
  fun setKeepScreenOn(callbackId: String, params: Map<String, Any>) {
    val keepValue = params["keep"]
    // A missing or non-boolean "keep" value is reported as ERR_PARAMS.
    if (keepValue == null) {
      manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
      return
    }

    if (keepValue !is Boolean) {
      manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
      return
    }

    manager.webView.post {
      manager.fragment.keepScreenOn = keepValue
      (context as MainActivity).refreshKeepScreenOnState()
      manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
    }
  }

  /**
   * moveTaskToBack is queued on the UI thread, but the reply is sent right away and may arrive
   * before the task moves.
   */
  private fun gotoHome(callbackId: String, params: Map<String, Any>) {

    if (context is Activity) {
      val activity = context as Activity
      activity.runOnUiThread {
        activity.moveTaskToBack(true)

      }
    }
    manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
  }

  /**
   * No reply is sent. On the UI thread the task is moved back, then this process is killed.
   */
  private fun exitApp(callbackId: String, params: Map<String, Any>) {


    if (context is Activity) {
      val activity = context as Activity
      activity.runOnUiThread {
        activity.moveTaskToBack(true)
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(1)
      }
    }
  }

  /**
   * Starts this package's launch activity in a new task that clears the current one. No reply is
   * sent, and the !! throws if the package has no launch intent.
   */
  private fun restartApp(callbackId: String, params: Map<String, Any>) {

    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val mainIntent = Intent.makeRestartActivityTask(intent.component)

    context.startActivity(mainIntent)
  }

  /**
   * Replies with the fixed value 78 under "version".
   */
  private fun getAppCode(callbackId: String, params: Map<String, Any>) {
    Log.d(DevicePlugin.LOG_TAG, "hihi" + callbackId + params)
    manager.callJavascriptNormalCallback(callbackId, mapOf("version" to 78), true)

  }

  /**
   * Each group name adds one entry per manifest permission. For example, ["Storage"] gives two
   * entries with group "Storage", names READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE, and
   * their isGranted flags. A value that is not a list, non-string items and unknown names add
   * nothing, and the reply is still a success, possibly with an empty list.
   */
  fun getPermissions(callbackId: String, params: Map<String, Any>) {
    val permissionsList = params["permissions"]
    if (permissionsList == null) {
      manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
      return
    }


    Log.d("Tag", "Has Permissions")


    val permissions = ArrayList<Map<String, Any>>()

    if (permissionsList is List<*>) {
      for (p in permissionsList) {
        if (p != null && p is String) {
          Log.d("Tag", "Check Permission")
          val internalPermissions = convertPermissions(p)

          for (permission in internalPermissions) {
            val isGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            permissions.add(
              mapOf(
                "group" to p,
                "name" to permission,
                "isGranted" to isGranted
              )
            )
          }

        }
      }
    }


    manager.callJavascriptNormalCallback(
      callbackId, mapOf(
        "permissions" to permissions
      ), true
    )
  }

  /**
   * Only a missing or null "permissions" value is an error.
   */
  fun requestPermissions(callbackId: String, params: Map<String, Any>) {
    if (!params.containsKey("permissions")) {
      manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
      return
    }

    val permissionsList = params["permissions"]
    if (permissionsList == null) {
      manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
      return
    }


    // The groups are flattened and duplicates stay. For example, ["RecordVideo", "RecordAudio"]
    // gives four entries, with MODIFY_AUDIO_SETTINGS twice.
    val permissions = ArrayList<String>()

    if (permissionsList is List<*>) {
      for (p in permissionsList) {
        if (p != null && p is String) {
          val internalPermissions = convertPermissions(p)
          for (internalPermission in internalPermissions) {
            permissions.add(internalPermission)
          }
        }
      }
    }

    // If no name maps to a permission, success is returned at once without asking the user.
    if (permissions.size > 0) {
      checkPermission(permissions, object : PermissionResultHandler() {
        override fun onPermissionResult() {
          // isAllGranted is read from the handler when the delegate reports back.
          if (isAllGranted) {
            manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
          } else {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PERMISSION_DENIED, false)
          }
        }
      })
    } else {
      manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
    }
  }

  
  /**
   * A non-empty list is passed to the context when it is a PermissionDelegate, and false is
   * returned, meaning the answer comes later through resultHandler. An empty list returns true. If
   * the context is not a PermissionDelegate, resultHandler is never called.
   */
  fun checkPermission(permissions: ArrayList<String>, resultHandler: PermissionResultHandler): Boolean {
    if (permissions.size > 0) {
      if (context is PermissionDelegate) {
        val delegate = context as PermissionDelegate
        delegate.needPermissions(permissions.toTypedArray(), resultHandler)
      }
      return false
    } else {
      return true
    }
  }
}
