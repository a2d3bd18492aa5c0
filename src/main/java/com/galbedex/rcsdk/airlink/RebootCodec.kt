/*
 * Builds a reboot request whose format depends on SdkState.deviceType and on type, an index fixed
 * at construction. G12, G20, TC3, G30 and G16 get a named text command, H30 gets a raw binary
 * frame, and every other device type gets an empty array. encode sends nothing and decode ignores
 * the reply, so only getRequest produces output.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.EmptyMsg

class RebootCodec(private val type:Int) : MessageCodec<EmptyMsg> {

    override fun encode(t: EmptyMsg?) = ByteArray(0)

    override fun getRequest(): ByteArray{
        // The device type is read on each call, not at construction.
        val data = when(SdkState.deviceType){
            DeviceType.G12, DeviceType.G20,
            DeviceType.TC3, DeviceType.G30 ,
            DeviceType.G16-> {
                // Type 0 picks the RC reboot, 1 the sky reboot and 2 the second sky reboot
                // command; any other value falls back to the RC reboot.
                val commandName = when(type){
                    0-> "CMD_AIRLINK_RC_REBOOT"
                    1-> "CMD_AIRLINK_SKY_REBOOT"
                    2-> "CMD_AIRLINK_SKY_REBOOT_2"
                    else -> "CMD_AIRLINK_RC_REBOOT"
                }
                CommandBuilder.encode(commandName)
            }

            DeviceType.H30-> {
                // Only types 1 and 2 have H30 frames. Type 0 or any other value yields an empty
                // array here, unlike the text-command branch, which falls back to the RC reboot.
                when(type){
                    1 -> {
                        val connectionDefaults = ConnectionDefaults
                        // The frame is the magicBytesA header, then three fixed bytes and a
                        // checksum slot, so its length is the header size plus 4.
                        val command = ByteArray(4 + connectionDefaults.magicBytesA.size)
                        var offset = 0
                        System.arraycopy(connectionDefaults.magicBytesA, 0 , command, offset ,connectionDefaults.magicBytesA.size)
                        offset += connectionDefaults.magicBytesA.size
                        command[offset ++] = 0xd1.toByte()
                        command[offset ++] = 0x01.toByte()
                        command[offset ++] = 0x31.toByte()
                        // checksum over the whole frame, last byte still zero
                        command[offset] = CodecUtils.computeXorChecksum(command)
                        command
                    }
                    2 -> {
                        val connectionDefaults = ConnectionDefaults
                        val command = ByteArray(4 + connectionDefaults.magicBytesA.size)
                        var offset = 0
                        System.arraycopy(connectionDefaults.magicBytesA, 0 , command, offset ,connectionDefaults.magicBytesA.size)
                        offset += connectionDefaults.magicBytesA.size
                        command[offset ++] = 0xd1.toByte()
                        command[offset ++] = 0x01.toByte()
                        // This frame is the same as the type 1 frame except for this third byte.
                        command[offset ++] = 0x30.toByte()
                        command[offset] = CodecUtils.computeXorChecksum(command)
                        command
                    }
                    else -> ByteArray(0)
                }
            }
            else->  ByteArray(0)
        }
        return data
    }

    override fun decode(bytes: ByteArray) = EmptyMsg()

}
