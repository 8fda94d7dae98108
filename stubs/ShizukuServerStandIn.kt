/*
 * Stand-in for the Shizuku server, the separate privileged host app that can't run here. The start
 * and the tests hand it to the real Shizuku client through Shizuku.onBinderReceived. It reports its
 * version and the permission as granted or denied, runs newProcess as a real local process, and on
 * addUserService creates the requested user service class and hands its binder to the connection.
 * Calls that the app never makes are refused.
 */
package moe.shizuku.server

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.ParcelFileDescriptor
import android.os.Process
import rikka.shizuku.ShizukuApiConstants
import java.io.File
import java.util.concurrent.TimeUnit

class ShizukuServerStandIn(private val granted: Boolean) : IShizukuService.Stub() {

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
    override fun getUid() = Process.myUid()
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, Process.myUid())
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    /**
     * Shizuku's server runs the command as shell or root and streams its pipes live. Here it runs
     * as the app, its output reaches the caller only after exit, and stdin throws.
     */
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        if (!granted) throw SecurityException("permission denied")
        val builder = ProcessBuilder(*cmd)
        if (dir != null) builder.directory(File(dir))
        env?.forEach { val kv = it.split('=', limit = 2); builder.environment()[kv[0]] = kv.getOrElse(1) { "" } }
        // Output goes to files that the app reads once the process has ended.
        val out = File.createTempFile("shizuku-out", null).apply { deleteOnExit() }
        val err = File.createTempFile("shizuku-err", null).apply { deleteOnExit() }
        val p = builder.redirectOutput(out).redirectError(err).start()
        return object : IRemoteProcess.Stub() {
            private fun read(f: File): ParcelFileDescriptor { p.waitFor(); return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY) }
            override fun getOutputStream(): ParcelFileDescriptor = throw UnsupportedOperationException("no stdin")
            override fun getInputStream() = read(out)
            override fun getErrorStream() = read(err)
            override fun waitFor() = p.waitFor()
            override fun exitValue() = p.exitValue()
            override fun destroy() = p.destroy()
            override fun alive() = p.isAlive
            override fun waitForTimeout(timeout: Long, unit: String) = p.waitFor(timeout, TimeUnit.valueOf(unit))
        }
    }

    /**
     * Shizuku's server starts the user service in a separate process. Here the class is built in
     * the calling process with its no-argument constructor, and other arguments are ignored.
     */
    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        if (!granted) throw SecurityException("permission denied")
        @Suppress("DEPRECATION")
        val component = args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
        val service = Class.forName(component.className).getDeclaredConstructor().newInstance() as IInterface
        conn.connected(service.asBinder())
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection, args: Bundle) = 0

    private fun refused(): Nothing = throw UnsupportedOperationException("not in this stand-in")
    override fun checkPermission(permission: String) = refused()
    override fun getSELinuxContext() = refused()
    override fun getSystemProperty(name: String, defaultValue: String) = refused()
    override fun setSystemProperty(name: String, value: String) = refused()
    override fun requestPermission(requestCode: Int) = refused()
    override fun exit() = refused()
    override fun attachUserService(binder: IBinder, options: Bundle) = refused()
    override fun dispatchPackageChanged(intent: Intent) = refused()
    override fun isHidden(uid: Int) = refused()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle) = refused()
    override fun getFlagsForUid(uid: Int, mask: Int) = refused()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = refused()
}
