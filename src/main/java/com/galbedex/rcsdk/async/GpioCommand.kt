/*
 * Answers GET and SET requests on GPIO sysfs nodes and builds those requests. handleCommand parses
 * the incoming bytes with CommandBuilder, optionally checks a comma-separated list of device types
 * against the dispatcher's deviceType, reads or writes the node through gpioNode, and sends a
 * reply on LinkType.Android whose last field is "1" for success or "0" for a refusal or failure.
 * buildGet and buildSet produce the argument layout that handleCommand reads.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.link.LinkDataDispatcher
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.util.Logger
import java.io.File

object GpioCommand {
    /** The folder of the GPIO nodes; a path outside it is answered as a failure. */
    private const val GPIO_DIR = "/sys/bus/platform/devices/soc:gpio-ctl"

    private fun gpioNode(path: String): File {
        val file = File(path)
        // Comparing canonical paths resolves ".." and links, so ".../soc:gpio-ctl/../x" fails; the
        // trailing separator also rejects the folder itself and a sibling such as "soc:gpio-ctl2".
        // The IllegalArgumentException lands in the caller's catch.
        require(file.canonicalPath.startsWith(File(GPIO_DIR).canonicalPath + File.separator))
        return file
    }

    /**
     * GPIO指令（错误情况默认返回0）：
     *         GET：GET/GPIO路径/支持的设备类型（逗号分隔）
     *         SET：SET/GPIO路径/设置值/支持的设备类型（逗号分隔）
     */
    fun handleCommand(data: ByteArray, product: LinkDataDispatcher) {
        val command = CommandBuilder.parse(data)
        // SET arguments are op, path, value and devices; GET arguments are op, path and devices.
        // Any op other than "SET" is handled as GET.
        val m = command.args()

        if (m[0] == "SET") {
            if (m[3].isNotEmpty()) {
                // For "1,abc,7", "abc" becomes 0; every entry that maps to DeviceType.UNKNOWN is
                // dropped, and if none remain, no device check is made.
                val deviceTypes = m[3].split(",").map {
                    DeviceType.findForValue(it.toIntOrNull() ?: 0)
                }.filter { it != DeviceType.UNKNOWN }.toMutableList()
                if (deviceTypes.isNotEmpty()) {
                    if (!deviceTypes.any { it == product.deviceType }) {
                        Logger.getDefault().debug("no support device(${m[1]})")
                        // A refused SET echoes the requested value with status "0".
                        val cmd = CommandBuilder
                            .encode(command.cmd(), m[0], m[1], m[2], "0")
                        product.dispatch(LinkType.Android, cmd)
                        return
                    }
                }
            }

            try {
                // The node is read back after the write, so a successful reply carries the value
                // the node reports, not the one requested.
                gpioNode(m[1]).writeText(m[2])

                val text =
                    gpioNode(m[1]).readText().replace("\r", "").replace("\n", "").trim()
                val cmd = CommandBuilder
                    .encode(command.cmd(), m[0], m[1], text, "1")
                product.dispatch(LinkType.Android, cmd)
            } catch (e: Exception) {
                // Any failure, including a path rejected by gpioNode, echoes the requested value
                // with status "0".
                val cmd = CommandBuilder
                    .encode(command.cmd(), m[0], m[1], m[2], "0")
                product.dispatch(LinkType.Android, cmd)
            }
        } else {
            if (m[2].isNotEmpty()) {
                val deviceTypes = m[2].split(",").map {
                    DeviceType.findForValue(it.toIntOrNull() ?: 0)
                }.filter { it != DeviceType.UNKNOWN }.toMutableList()
                if (deviceTypes.isNotEmpty()) {
                    if (!deviceTypes.any { it == product.deviceType }) {
                        Logger.getDefault().debug("no support device(${m[1]})")
                        // A refused or failed GET replies with "0" in both the value field and the
                        // status field.
                        val cmd = CommandBuilder
                            .encode(command.cmd(), m[0], m[1], "0", "0")
                        product.dispatch(LinkType.Android, cmd)
                        return
                    }
                }
            }
            try {
                val text =
                    gpioNode(m[1]).readText().replace("\r", "").replace("\n", "").trim()

                val cmd = CommandBuilder
                    .encode(command.cmd(), m[0], m[1], text, "1")
                product.dispatch(LinkType.Android, cmd)
            } catch (e: Exception) {
                val cmd = CommandBuilder
                    .encode(command.cmd(), m[0], m[1], "0", "0")
                product.dispatch(LinkType.Android, cmd)
            }
        }
    }

    fun buildGet(
        path: String,
        supportDevices: Array<DeviceType>?
    ): ByteArray {
        // A null device array becomes an empty field, which handleCommand takes as no device
        // check.
        val supportStr = supportDevices?.joinToString(",") {
            it.value.toString()
        } ?: ""
        return CommandBuilder.encode("GPIO", *arrayOf("GET", path, supportStr))
    }

    fun buildSet(
        path: String,
        value: Boolean,
        supportDevices: Array<DeviceType>?
    ): ByteArray {
        val supportStr = supportDevices?.joinToString(",") {
            it.value.toString()
        } ?: ""
        return CommandBuilder.encode(
            "GPIO",
            *arrayOf("SET", path, if (value) "1" else "0", supportStr)
        )
    }
}
