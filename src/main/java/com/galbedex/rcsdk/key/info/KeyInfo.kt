package com.galbedex.rcsdk.key.info

import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.link2.LinkCallback

/**
 * A key: its [name] (from keys.ConfigKeys), the [codec] that builds its requests and reads its
 * replies, and [newCall], which makes the link call that carries one request.
 */
class KeyInfo<T>(
    val name: String,
    val codec: MessageCodec<T>,
    val newCall: () -> LinkCallback
)
